/*
 * Carries the id of a reload-default-settings mutation request; the constructor rejects a null id
 * with a NullPointerException.
 */
package fr.brarivan.perseus.server.usersettings.app;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record ReloadDefaultMetaclassFilterSettingsInput(UUID id) implements IInput {

    public ReloadDefaultMetaclassFilterSettingsInput(UUID id) {
        this.id = Objects.requireNonNull(id);
    }
}
