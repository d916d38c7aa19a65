/*
 * Gives the string constants that Permission stores: top-level resource type names, plus one
 * nested class per type holding the actions allowed on it.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

/**
 * Resource types and actions used in Permission.
 */
public class Permissions {

    public static final String PROJECT = "Project";

    public static final String ACCOUNT = "Account";

    /**
     * Actions for resourceType PROJECT. The Account class below plays the same role for ACCOUNT.
     */
    public static final class Project {

        public static final String UPDATE_VISIBILITY = "update_visibility";
    }

    public static final class Account {

        public static final String LIST = "list";

        public static final String READ = "read";
    }
}
