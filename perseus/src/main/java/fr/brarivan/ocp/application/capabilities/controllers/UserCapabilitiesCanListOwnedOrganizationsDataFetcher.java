/*
 * Resolves canListOwnedOrganizations of UserCapabilities by asking the capability evaluator
 * whether the User named in the parent DTO grants list_owned_organizations.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.UserCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "UserCapabilities", field = "canListOwnedOrganizations")
public class UserCapabilitiesCanListOwnedOrganizationsDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    public UserCapabilitiesCanListOwnedOrganizationsDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        // Construction throws NullPointerException when no evaluator is supplied.
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The cast expects the UserCapabilitiesDTO from the User capabilities fetcher; its
        // username is the identifier checked under the User type.
        UserCapabilitiesDTO userCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("User", userCapabilitiesDTO.username(), "list_owned_organizations");
    }
}
