/*
 * Input naming one external resource by its extResId; both UUIDs are required, and a null throws
 * NullPointerException.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record ExtResChangeInput(UUID id, UUID extResId) implements IInput {

    public ExtResChangeInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(extResId);
    }
}
