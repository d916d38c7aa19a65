package fr.brarivan.ocp.domain.boundedcontexts.activity;

/**
 * Kind of an account activity entry; it tells which detail entry goes with a generic entry.
 */
public enum ActivityEntryKind {
    ACCOUNT_CREATION,
    ACCOUNT_ENABLEMENT,
    ACCOUNT_PASSWORD_RESET
}
