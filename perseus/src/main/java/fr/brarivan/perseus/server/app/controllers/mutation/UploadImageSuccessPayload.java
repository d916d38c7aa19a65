package fr.brarivan.perseus.server.app.controllers.mutation;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
* Payload signaling that the uploadModelImage mutation was a success.
*
*/
public record UploadImageSuccessPayload(UUID id) implements IPayload {
}
