/*
 * Carries the id of a request to reset the user's metaclass filter settings; a null id is rejected
 * at construction.
 */
package fr.brarivan.perseus.server.usersettings.app;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record ResetMetaclassFilterSettingsInput(UUID id) implements IInput {

    public ResetMetaclassFilterSettingsInput(UUID id) {
        this.id = Objects.requireNonNull(id);
    }
}
