/*
 * Decides whether a project may be viewed. It matches the Project/view pair and hands the whole
 * decision to the project access strategy, returning that strategy's result untouched; other pairs
 * get ABSTAIN. The read-only transaction wraps the strategy call, so the lookups it makes run
 * inside it.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectAccessCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(
        type = "Project",
        capability = "view",
        description = """
                Someone can view a project if the following criteria are satisfied:

                - They have a role with the Project:view permission

                and at least one of the following criteria are met:

                - The project is public
                - They are the owner of the project
                - They are in a team with an access rule for the project
                - They have the admin role in the organization owning the project
                """
)
public class ProjectViewCapabilityVoter implements ICapabilityVoter {

    /**
     * Sole source of the vote for Project/view; this class adds no checks of its own.
     */
    private final IProjectAccessCapabilityVoterStrategy projectAccessCapabilityVoterStrategy;

    public ProjectViewCapabilityVoter(IProjectAccessCapabilityVoterStrategy projectAccessCapabilityVoterStrategy) {
        this.projectAccessCapabilityVoterStrategy = Objects.requireNonNull(projectAccessCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The identifier is forwarded unchecked, so the strategy must handle null or malformed
        // identifiers.
        if ("Project".equals(type) && "view".equals(capability)) {
            return this.projectAccessCapabilityVoterStrategy.vote(type, identifier, capability);
        }
        // Abstaining rather than denying keeps this voter from blocking capabilities it does not
        // handle.
        return CapabilityVote.ABSTAIN;
    }
}
