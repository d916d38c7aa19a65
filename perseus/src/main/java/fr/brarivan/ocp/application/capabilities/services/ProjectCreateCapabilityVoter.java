/*
 * Votes on creating a project by forwarding Project:create requests to the role-based strategy and
 * abstaining on anything else; no organization takes part in the match.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "create", description = """
        Someone can create a project if the following criteria are satisfied:

        - They have a role with the Project:create permission
        """)
public class ProjectCreateCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public ProjectCreateCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        // A null strategy is rejected at construction with a NullPointerException.
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    /**
     * When called through Spring's proxy, the vote, including the strategy call, runs in a
     * read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // This is distinct from Organization:create_project: the type here is "Project", so
        // ("Organization", "5", "create") abstains. The identifier is forwarded unchecked.
        if ("Project".equals(type) && "create".equals(capability)) {
            return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        return CapabilityVote.ABSTAIN;
    }

}
