/*
 * Holds the string keys for the organization name and user entries of a local context; it cannot
 * be instantiated.
 */
package fr.brarivan.ocp.application;

/**
 * Constants related to the local context.
 *
 *
 */
public final class ObeoEnterpriseForSiriusLocalContextConstants {

    public static final String ORGANIZATION_NAME = "organizationName";

    public static final String USER = "user";

    private ObeoEnterpriseForSiriusLocalContextConstants() {
    }

}
