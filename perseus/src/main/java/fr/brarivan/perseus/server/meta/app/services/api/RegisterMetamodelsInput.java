package fr.brarivan.perseus.server.meta.app.services.api;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input of the registerMetamodels mutation.
 * 
 * @param data
 *            The meta-registration of the Perseus server, bundling the registration of one or several metamodels
 */
public record RegisterMetamodelsInput(UUID id, String data) implements IInput {

    /**
     * Both components are required: the id correlates the request with its payload and the data
     * holds the JSON registration.
     */
    public RegisterMetamodelsInput {
        id = Objects.requireNonNull(id);
        data = Objects.requireNonNull(data);
    }

}
