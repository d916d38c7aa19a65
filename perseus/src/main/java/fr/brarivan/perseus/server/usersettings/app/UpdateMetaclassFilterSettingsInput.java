/*
 * Carries a request id and the full list of metaclass filters that replaces the user's stored
 * filter settings.
 */
package fr.brarivan.perseus.server.usersettings.app;

import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterDTO;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record UpdateMetaclassFilterSettingsInput(UUID id, List<MetaclassFilterDTO> metaclassFilters) implements IInput {

    public UpdateMetaclassFilterSettingsInput(UUID id, List<MetaclassFilterDTO> metaclassFilters) {
        this.id = Objects.requireNonNull(id);
        // A null list is rejected, but an empty list is accepted and its elements are not checked.
        this.metaclassFilters = Objects.requireNonNull(metaclassFilters);
    }
}
