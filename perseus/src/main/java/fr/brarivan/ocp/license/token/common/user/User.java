/*
 * Describes a user with roles, a priority, and creation and expiry instants; the record checks no
 * field.
 */
package fr.brarivan.ocp.license.token.common.user;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record User(
        UUID userId,
        String firstName,
        String lastName,
        List<Role> roles,
        int priority,
		Instant createdAt,
		Instant expiresAt
) { }
