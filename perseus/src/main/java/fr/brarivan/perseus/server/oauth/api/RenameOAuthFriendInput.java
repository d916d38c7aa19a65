/*
 * Carries a rename request for a friend by id and key; the compact constructor throws
 * NullPointerException if any component is null.
 */
package fr.brarivan.perseus.server.oauth.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record RenameOAuthFriendInput(UUID id, String key, String newName) implements IInput {

    public RenameOAuthFriendInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(key);
        Objects.requireNonNull(newName);
    }
}
