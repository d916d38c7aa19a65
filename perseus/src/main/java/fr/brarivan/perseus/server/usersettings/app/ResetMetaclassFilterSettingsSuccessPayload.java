/*
 * Success result of a settings reset, pairing the request id with the default settings that now
 * apply to the user.
 */
package fr.brarivan.perseus.server.usersettings.app;

import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record ResetMetaclassFilterSettingsSuccessPayload(UUID id, MetaclassFilterSettingsDTO metaclassFilterSettings)
        implements IPayload {

    public ResetMetaclassFilterSettingsSuccessPayload(UUID id, MetaclassFilterSettingsDTO metaclassFilterSettings) {
        this.id = Objects.requireNonNull(id);
        // Both components must be non-null, so a reset that yields no defaults fails here instead
        // of returning an empty result.
        this.metaclassFilterSettings = Objects.requireNonNull(metaclassFilterSettings);
    }
}
