package com.nordeno.identity.common.enums;

/**
 * A user's role in one project. The display names are the strings the @PreAuthorize checks name
 * ('Viewer', 'Editor', 'Manager').
 */
public enum ProjectRole {
    VIEWER("Viewer"),
    EDITOR("Editor"),
    MANAGER("Manager"),
    UNAUTHORIZED("Unauthorized");

    private final String displayName;

    ProjectRole(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
