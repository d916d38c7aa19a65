/*
 * Names a team and keeps its users as the list it was given.
 */
package fr.brarivan.ocp.license.token.common.user;

import java.util.List;

public record Team(
        String name,
        List<User> users
) { }
