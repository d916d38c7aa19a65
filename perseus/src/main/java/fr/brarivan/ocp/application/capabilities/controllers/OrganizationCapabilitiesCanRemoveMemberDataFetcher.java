/*
 * Resolves the canRemoveMember field of OrganizationCapabilities by asking the capability
 * evaluator whether the Organization named in the parent DTO grants remove_member.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.OrganizationCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "OrganizationCapabilities", field = "canRemoveMember")
public class OrganizationCapabilitiesCanRemoveMemberDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    public OrganizationCapabilitiesCanRemoveMemberDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        // Construction fails with NullPointerException when no evaluator is given, so get never
        // works with a null evaluator.
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The parent value is expected to be the OrganizationCapabilitiesDTO made for
        // Organization.capabilities; its organization name is the identifier sent to the
        // evaluator.
        OrganizationCapabilitiesDTO organizationCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("Organization", organizationCapabilitiesDTO.organizationName(), "remove_member");
    }
}
