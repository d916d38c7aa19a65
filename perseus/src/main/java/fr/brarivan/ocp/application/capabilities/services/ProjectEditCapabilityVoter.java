/*
 * Decides whether someone may edit a project. vote matches only type Project with capability edit,
 * and for that pair returns the project permission strategy's decision on the same type,
 * identifier and capability. Every other pair yields ABSTAIN without consulting the strategy.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "edit",
        description = "Someone can edit a project if the following criteria are satisfied:" + """


        - They have a role with the Project:edit permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the Project:edit permission
        """)
public class ProjectEditCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * requireNonNull makes construction fail on a null strategy, instead of a later
     * NullPointerException in vote.
     */
    public ProjectEditCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The strategy is not called for input that does not match, so a request such as
        // ("Project", id, "rename") costs no lookup here.
        if (!"Project".equals(type) || !"edit".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The strategy receives the original strings, so it can see that the capability is edit.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
