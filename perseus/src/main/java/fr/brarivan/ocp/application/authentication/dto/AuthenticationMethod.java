package fr.brarivan.ocp.application.authentication.dto;

/**
 * The known authentication methods.
 *
 */
public enum AuthenticationMethod {
    /**
     * Clients receive these names as they stand; renaming a constant changes the value they see.
     */
    ANONYMOUS, CREDENTIALS, OAUTH2, JWT
}
