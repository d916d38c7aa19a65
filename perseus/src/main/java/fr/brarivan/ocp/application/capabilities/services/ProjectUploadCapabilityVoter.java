/*
 * Decides whether the current request may upload a project. It answers only the Project/upload
 * pair, handing that decision entirely to the shared role-based strategy, and abstains on
 * everything else. The vote runs in a read-only transaction, so any lookups the strategy makes are
 * part of one transaction marked read-only.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(
        type = "Project",
        capability = "upload",
        description = """
                Someone can upload a project if the following criteria are satisfied:

                - They have a role with the Project:upload permission
                """
)
public class ProjectUploadCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public ProjectUploadCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Both strings must match exactly; the identifier is passed on as received, null included.
        if ("Project".equals(type) && "upload".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        // ABSTAIN leaves requests for other types or capabilities to other voters.
        return CapabilityVote.ABSTAIN;
    }
}
