/*
 * Defines the two match studio roles, each carrying a readable display name for showing to users.
 */
package com.nordeno.identity.common.enums;

public enum MatchStudioRole {

    ROLE_ADMIN("Administrator"),
    ROLE_CONTRIBUTOR("Contributor");
    private final String displayName;
    MatchStudioRole(String displayName) {
        this.displayName = displayName;
    }
    public String getDisplayName() {
        return displayName;
    }
}
