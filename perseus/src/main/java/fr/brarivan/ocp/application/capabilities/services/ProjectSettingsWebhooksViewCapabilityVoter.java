/*
 * Votes on viewing the settings page that changes a project's webhooks. Only the composite type
 * ProjectSettings#webhooks with capability view is decided, by returning what the project
 * permission strategy votes for the same type, identifier and capability. Any other combination
 * returns ABSTAIN without calling the strategy.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "ProjectSettings#webhooks", capability = "view",
        description = "Someone can view the settings page to change the webhooks of a project if the following criteria are satisfied:" + """


        - They have a role with the ProjectSettings#webhooks:view permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the ProjectSettings#webhooks:view permission
        """)
public class ProjectSettingsWebhooksViewCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * requireNonNull stops construction with NullPointerException if no strategy is supplied.
     */
    public ProjectSettingsWebhooksViewCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The whole type string must match, so ProjectSettings alone abstains. The page-view check
        // is also separate from the webhook actions: ("Project", id, "list_webhooks") abstains
        // here.
        if (!"ProjectSettings#webhooks".equals(type) || !"view".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The strategy's vote is returned unchanged, whatever it is.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
