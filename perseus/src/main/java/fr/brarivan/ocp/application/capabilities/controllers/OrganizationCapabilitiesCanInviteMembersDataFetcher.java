/*
 * Resolves canInviteMembers on OrganizationCapabilities by asking the capability evaluator whether
 * the invite_members capability holds for the organization named in the source DTO.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.OrganizationCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "OrganizationCapabilities", field = "canInviteMembers")
public class OrganizationCapabilitiesCanInviteMembersDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * A null evaluator makes construction fail with a NullPointerException.
     */
    public OrganizationCapabilitiesCanInviteMembersDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The source is read as an OrganizationCapabilitiesDTO, and its organizationName
        // identifies which Organization the evaluator checks for the invite_members capability.
        OrganizationCapabilitiesDTO organizationCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("Organization", organizationCapabilitiesDTO.organizationName(), "invite_members");
    }
}
