/*
 * Votes on viewing the settings of a project. Only type ProjectSettings with capability view is
 * decided here, by returning what the project permission strategy votes for the same arguments.
 * Everything else yields ABSTAIN without reaching the strategy.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "ProjectSettings", capability = "view",
        description = "Someone can view the settings of a project if the following criteria are satisfied:" + """


        - They have a role with the ProjectSettings:view permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the ProjectSettings:view permission
        """)
public class ProjectSettingsViewCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * A null strategy is rejected here with NullPointerException, so vote can rely on the field
     * being set.
     */
    public ProjectSettingsViewCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Matching is exact, so a subpage type such as ProjectSettings#webhooks or
        // ProjectSettings#images abstains here. Those types are matched by their own voters. A
        // null type or capability also abstains without an exception.
        if (!"ProjectSettings".equals(type) || !"view".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The strategy receives the type and capability this check accepted, plus the identifier
        // exactly as given.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
