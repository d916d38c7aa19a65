/*
 * Votes on viewing the images page of the project settings. The accepted type is the composite
 * string ProjectSettings#images, compared whole, together with capability view. Any other pair
 * returns ABSTAIN, and the matching pair is handed unchanged to the project permission strategy,
 * whose vote is returned.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "ProjectSettings#images", capability = "view",
        description = "Someone can view the settings page to change the images of a project if the following criteria are satisfied:" + """


        - They have a role with the ProjectSettings#images:view permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - They are the owner of the project
        - They have the admin role in the organization owning the project
        - They have a project role with the ProjectSettings#images:view permission
        """)
public class ProjectSettingsImagesViewCapabilityVoter implements ICapabilityVoter {

    private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

    /**
     * requireNonNull turns a missing strategy into an immediate NullPointerException during
     * construction.
     */
    public ProjectSettingsImagesViewCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
        this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // For example, ("ProjectSettings#images", id, "view") is delegated. ("ProjectSettings",
        // id, "view") abstains here, because the type must match in full, suffix included.
        if (!"ProjectSettings#images".equals(type) || !"view".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The strategy receives the full composite type, not only the part before the #.
        return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
