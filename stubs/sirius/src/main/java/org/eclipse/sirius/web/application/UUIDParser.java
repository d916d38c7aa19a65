// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application;

import java.util.Optional;
import java.util.UUID;

/**
 * Reads a UUID from a string, if it holds one.
 */
public class UUIDParser {

    public Optional<UUID> parse(String value) {
        Optional<UUID> result = Optional.empty();
        if (value != null) {
            try {
                result = Optional.of(UUID.fromString(value));
            } catch (IllegalArgumentException exception) {
                // Not a UUID.
            }
        }
        return result;
    }
}
