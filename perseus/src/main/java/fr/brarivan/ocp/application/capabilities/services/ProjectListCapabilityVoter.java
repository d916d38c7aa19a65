/*
 * Votes on listing projects. The other voters shown use the project permission or project access
 * strategy, but this one delegates to the role based strategy. For type Project with capability
 * list it returns that strategy's vote, and for anything else it returns ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "list",
        description = "Someone can list projects if the following criteria are satisfied:" + """


        - They have a role with the Project:list permission
        """)
public class ProjectListCapabilityVoter implements ICapabilityVoter {

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public ProjectListCapabilityVoter(IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // ("Project", null, "list") passes this check, because the identifier plays no part in it.
        // A lowercase "project" type abstains.
        if (!"Project".equals(type) || !"list".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The identifier is forwarded to the strategy even though the filter above ignores it.
        return this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
