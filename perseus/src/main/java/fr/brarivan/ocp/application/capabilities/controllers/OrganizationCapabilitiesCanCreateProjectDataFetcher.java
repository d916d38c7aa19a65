/*
 * Resolves canCreateProject on OrganizationCapabilities by asking the capability evaluator whether
 * the create_project capability holds for the organization named in the source DTO.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.OrganizationCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "OrganizationCapabilities", field = "canCreateProject")
public class OrganizationCapabilitiesCanCreateProjectDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * A null evaluator makes construction fail with a NullPointerException.
     */
    public OrganizationCapabilitiesCanCreateProjectDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The source is read as an OrganizationCapabilitiesDTO, and its organizationName is the
        // identifier passed to the evaluator. The answer is whatever the evaluator returns for
        // that name.
        OrganizationCapabilitiesDTO organizationCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("Organization", organizationCapabilitiesDTO.organizationName(), "create_project");
    }
}
