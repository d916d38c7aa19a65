/*
 * Votes on the capability to delete a webhook from a project. A request whose type is not Project,
 * or whose capability is not delete_webhook, gets ABSTAIN straight away. The rest are delegated
 * unchanged to the project permission strategy, so the real decision is made there.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "delete_webhook",
        description = "Someone can delete a webhook to a project if the following criteria are satisfied:" + """


        - They have a role with the Project:delete_webhook permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the Project:delete_webhook permission
        """)
public class ProjectDeleteWebhookCapabilityVoter implements ICapabilityVoter {

    /**
     * This final field is set once in the constructor and is the only collaborator that vote uses.
     */
    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    public ProjectDeleteWebhookCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    /**
     * The method is transactional with readOnly=true. When it is called through a Spring proxy,
     * the strategy's work runs inside a read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Both tests must pass before the request is delegated. The comparison is case-sensitive,
        // so "delete_Webhook" abstains.
        if (!"Project".equals(type) || !"delete_webhook".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
