/*
 * Votes on listing the webhooks of a project. The check in vote lets through only type Project
 * with the plural capability list_webhooks; anything else, including a singular list_webhook,
 * returns ABSTAIN. A matching request is delegated with the same arguments to the project
 * permission strategy, and that strategy's vote is returned.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "list_webhooks",
        description = "Someone can list project webhooks if the following criteria are satisfied:" + """


        - They have a role with the Project:list_webhooks permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the Project:list_webhooks permission
        """)
public class ProjectListWebhooksCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * Construction fails with NullPointerException when no strategy is given.
     */
    public ProjectListWebhooksCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    /**
     * readOnly=true declares to Spring that the transaction around this call performs no writes.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        if (!"Project".equals(type) || !"list_webhooks".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The result is not post-processed: whatever the strategy votes is the voter's result.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
