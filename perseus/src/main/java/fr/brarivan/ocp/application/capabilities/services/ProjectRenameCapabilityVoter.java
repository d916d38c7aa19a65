/*
 * Decides the rename capability on projects by filtering requests and delegating. vote answers
 * ABSTAIN unless it receives exactly type Project and capability rename. In that case it returns
 * the project permission strategy's vote for the same type, identifier and capability.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "rename",
        description = "Someone can rename a project if the following criteria are satisfied:" + """


        - They have a role with the Project:rename permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the Project:rename permission
        """)
public class ProjectRenameCapabilityVoter implements ICapabilityVoter {

    /**
     * This is the single dependency. It is final, and the voter itself holds no other state
     * between calls.
     */
    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    public ProjectRenameCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Either mismatch is enough to abstain. A null argument also abstains, because the
        // literal's equals handles null.
        if (!"Project".equals(type) || !"rename".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The strategy's CapabilityVote is returned directly, without being inspected.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
