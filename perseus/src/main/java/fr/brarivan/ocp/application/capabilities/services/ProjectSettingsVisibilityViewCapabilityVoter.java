/*
 * Votes on viewing the settings page that changes a project's visibility. vote compares the type
 * against the whole string ProjectSettings#visibility and the capability against view. A match is
 * delegated with the same three arguments to the project permission strategy, and any mismatch
 * returns ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "ProjectSettings#visibility", capability = "view",
        description = "Someone can view the settings page to update the visibility of a project if the following criteria are satisfied:" + """


        - They have a role with the ProjectSettings#visibility:view permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the ProjectSettings#visibility:view permission
        """)
public class ProjectSettingsVisibilityViewCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * The constructor refuses a null strategy with NullPointerException, so misconfiguration shows
     * up at construction, not at vote time.
     */
    public ProjectSettingsVisibilityViewCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    /**
     * Spring wraps the call in a read-only transaction when it goes through the proxy, covering
     * any reads the strategy makes.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // For example, ("ProjectSettings#visibility", id, "view") is delegated. ("Project", id,
        // "update_visibility") abstains here, because that action is matched by its own voter, not
        // by this page-view check.
        if (!"ProjectSettings#visibility".equals(type) || !"view".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The identifier is passed through unvalidated, and the strategy's answer is returned as
        // it is.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
