/*
 * Represents a user identity that acts for a named user and keeps that user's account id and name;
 * its string form marks the activity as system work done on their behalf.
 */
package fr.brarivan.perseus.server.common.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.util.Objects;
import java.util.UUID;

public class PerseusPollingUser implements IOCPUser {

    private final UUID accountId;
    private final String username;

    public PerseusPollingUser(UUID accountId, String username) {
        // A null account id or username fails with NullPointerException.
        this.accountId = Objects.requireNonNull(accountId);
        this.username = Objects.requireNonNull(username);
    }

    public UUID getAccountId() {
        return accountId;
    }

    public Object getDelegate() {
        // No wrapped user object exists, so null is returned.
        return null;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return String.format("system (on behalf of %s)", username);
    }
}
