/*
 * Payload listing the service providers found for a request.
 */
package fr.brarivan.perseus.server.oslc.api.graphql;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record GetServiceProvidersSuccessPayload(UUID id, List<ServiceProvider> serviceProviders) implements IPayload {

    /**
     * Both id and the provider list must be non-null; an empty list is accepted.
     */
    public GetServiceProvidersSuccessPayload {
        Objects.requireNonNull(id);
        Objects.requireNonNull(serviceProviders);
    }

}
