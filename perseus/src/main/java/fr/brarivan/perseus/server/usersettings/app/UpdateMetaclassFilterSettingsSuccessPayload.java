/*
 * Success result of a settings update, pairing the request id with the settings as they are now
 * stored for the user.
 */
package fr.brarivan.perseus.server.usersettings.app;

import fr.brarivan.perseus.server.usersettings.dto.MetaclassFilterSettingsDTO;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateMetaclassFilterSettingsSuccessPayload(UUID id, MetaclassFilterSettingsDTO metaclassFilterSettings)
        implements IPayload {

    public UpdateMetaclassFilterSettingsSuccessPayload(UUID id, MetaclassFilterSettingsDTO metaclassFilterSettings) {
        this.id = Objects.requireNonNull(id);
        // Neither component may be null; the mutation always passes a freshly built DTO.
        this.metaclassFilterSettings = Objects.requireNonNull(metaclassFilterSettings);
    }
}
