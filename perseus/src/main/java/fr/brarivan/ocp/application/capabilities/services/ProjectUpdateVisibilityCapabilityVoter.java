/*
 * Votes on updating the visibility of a project. vote accepts only type Project with capability
 * update_visibility and returns the project permission strategy's vote for those same arguments.
 * Any other pair, including ("ProjectSettings#visibility", id, "view") for the settings page, gets
 * ABSTAIN here.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "update_visibility",
        description = "Someone can update the visibility of a project if the following criteria are satisfied:" + """


        - They have a role with the Project:update_visibility permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the Project:update_visibility permission
        """)
public class ProjectUpdateVisibilityCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * A null strategy fails construction with NullPointerException instead of surfacing later
     * inside vote.
     */
    public ProjectUpdateVisibilityCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    /**
     * The vote runs in a read-only transaction when invoked through Spring's proxy; deciding the
     * vote here involves no writes.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The check is case-sensitive and exact, so "update-visibility" with a hyphen abstains. A
        // null capability abstains too, because equals is called on the literal.
        if (!"Project".equals(type) || !"update_visibility".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The identifier reaches the strategy unchecked, and the strategy's result is returned
        // without change.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
