/*
 * Decides whether someone may create a webhook on a project. vote handles only type Project with
 * capability create_webhook and returns ABSTAIN for every other pair. A matching request is passed
 * unchanged to the injected project permission strategy, and that strategy's vote becomes the
 * result.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "create_webhook",
        description = "Someone can create a webhook to a project if the following criteria are satisfied:" + """


        - They have a role with the Project:create_webhook permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the Project:create_webhook permission
        """)
public class ProjectCreateWebhookCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * A null strategy makes construction fail at once with NullPointerException, instead of
     * failing on the first call to vote.
     */
    public ProjectCreateWebhookCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // The equals call is made on the string literal, so a null type or capability returns
        // ABSTAIN rather than throwing. Matching is case-sensitive, so ("Project", id,
        // "Create_webhook") also abstains.
        if (!"Project".equals(type) || !"create_webhook".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The identifier is not checked here; whatever the caller passed, including null, reaches
        // the strategy as it is.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
