/*
 * Immutable record of a role's name, scope and level; no field is validated.
 */
package fr.brarivan.ocp.license.token.common.user;

public record Role(
        String name,
        String scope,
        String level
) { }
