/*
 * Immutable authentication-token description whose constructor rejects null id, type, title and
 * createdOn, while url may stay null.
 */
package fr.brarivan.perseus.server.usersettings.dto;

import java.util.Objects;

public record UserAuthToken(String id, UserAuthTokenType type, String title, String createdOn, boolean incoming, String url) {
    public UserAuthToken {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        Objects.requireNonNull(title);
        Objects.requireNonNull(createdOn);

        // url can be null
    }
}
