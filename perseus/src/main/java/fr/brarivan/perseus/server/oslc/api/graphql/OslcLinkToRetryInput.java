/*
 * Input naming one link to retry by id and source label; RetryOslcLinksInput holds a list of
 * these.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record OslcLinkToRetryInput(UUID id, String sourceLabel) implements IInput {

    /**
     * Both components are required.
     */
    public OslcLinkToRetryInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(sourceLabel);
    }
}
