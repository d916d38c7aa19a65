/*
 * Decides whether someone may delete a project. vote filters on the exact pair Project/delete and
 * returns ABSTAIN for anything else. A matching request goes to the project permission strategy
 * with its type, identifier and capability untouched, and the strategy's vote is returned.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "delete",
        description = "Someone can delete a project if the following criteria are satisfied:" + """


        - They have a role with the Project:delete permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have a project role with the Project:delete permission
        - They have the admin role in the organization owning the project
        """)
public class ProjectDeleteCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * Objects.requireNonNull rejects a missing strategy at construction, so vote never
     * dereferences a null field.
     */
    public ProjectDeleteCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // For example, ("Project", "42", "delete") goes on to the strategy. ("Project", "42",
        // "rename") or a null type stops here with ABSTAIN, and calling equals on the constant
        // avoids a NullPointerException.
        if (!"Project".equals(type) || !"delete".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
