/*
 * Resolves the canListTeams field of OrganizationCapabilities to a boolean by asking the
 * capability evaluator whether the Organization named in the parent DTO grants list_teams.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.OrganizationCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "OrganizationCapabilities", field = "canListTeams")
public class OrganizationCapabilitiesCanListTeamsDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    public OrganizationCapabilitiesCanListTeamsDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        // A null evaluator fails here with NullPointerException, so get can rely on the field
        // being set.
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The cast assumes the parent value is the OrganizationCapabilitiesDTO that the
        // Organization capabilities fetcher builds; any other source type throws
        // ClassCastException.
        OrganizationCapabilitiesDTO organizationCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("Organization", organizationCapabilitiesDTO.organizationName(), "list_teams");
    }
}
