/*
 * Success answer to an owner name check, holding an id and a message; the constructor rejects null
 * for either.
 */
package fr.brarivan.ocp.application.owner.dto;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CheckOwnerNameSuccessPayload(UUID id, String message) implements IPayload {

    public CheckOwnerNameSuccessPayload {
        Objects.requireNonNull(id);
        Objects.requireNonNull(message);
    }
}
