/*
 * Input carrying only a request id, asking to reload the default OSLC linking configuration; a
 * null id throws NullPointerException.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record ReloadDefaultOslcLinkingConfigurationInput(UUID id) implements IInput {

    public ReloadDefaultOslcLinkingConfigurationInput {
        Objects.requireNonNull(id);
    }

}
