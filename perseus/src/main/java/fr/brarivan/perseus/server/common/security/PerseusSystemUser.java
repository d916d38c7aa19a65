/*
 * Represents a fixed, serializable user identity named "system" that is bound to one account id.
 */
package fr.brarivan.perseus.server.common.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class PerseusSystemUser implements IOCPUser, Serializable {

    private static final long serialVersionUID = -3043648273100600663L;
    private final UUID id;

    public PerseusSystemUser(UUID id) {
        // A null id fails here with NullPointerException.
        this.id = Objects.requireNonNull(id);
    }

    public UUID getAccountId() {
        return id;
    }

    public String getUsername() {
        return "system";
    }

    public Object getDelegate() {
        // No underlying user object backs this identity, so null is returned.
        return null;
    }

    @Override
    public String toString() {
        return getUsername();
    }
}
