/*
 * Success result of reloading the default metaclass filter settings, echoing the request id
 * alongside the reloaded settings.
 */
package fr.brarivan.perseus.server.usersettings.app;

import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record ReloadDefaultMetaclassFilterSettingsSuccessPayload(UUID id, MetaclassFilterSettingsDTO metaclassFilterSettings) implements IPayload {
    public ReloadDefaultMetaclassFilterSettingsSuccessPayload(UUID id, MetaclassFilterSettingsDTO metaclassFilterSettings) {
        this.id = Objects.requireNonNull(id);
        // Only the id is null-checked; a null settings value is stored as given.
        this.metaclassFilterSettings = metaclassFilterSettings;
    }
}
