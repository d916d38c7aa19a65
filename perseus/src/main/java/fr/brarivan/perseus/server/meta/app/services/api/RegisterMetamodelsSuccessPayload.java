package fr.brarivan.perseus.server.meta.app.services.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Success payload of the registerMetamodels mutation.
 * 
 * @param message
 *            The success message content.
 * @see IMetamodelApplicationService#register(RegisterMetamodelsInput)
 */
public record RegisterMetamodelsSuccessPayload(UUID id, String message) implements IPayload {

    /**
     * Only the id is required; the message may be null.
     */
    public RegisterMetamodelsSuccessPayload {
        id = Objects.requireNonNull(id);
    }

}
