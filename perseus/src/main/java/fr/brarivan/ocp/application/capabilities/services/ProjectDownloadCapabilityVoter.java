/*
 * Votes on downloading a project. It delegates to the project access strategy rather than the
 * project permission strategy. vote returns ABSTAIN unless the type is exactly Project and the
 * capability exactly download; otherwise it returns whatever the access strategy votes for the
 * same arguments.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectAccessCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "download",
        description = "Someone can download a project if the following criteria are satisfied:" + """


        - They have a role with the Project:download permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - The project is public
        - They are the owner of the project
        - They are in a team with an access rule for the project
        - They have the admin role in the organization owning the project
        """)
public class ProjectDownloadCapabilityVoter implements ICapabilityVoter {

    private final IProjectAccessCapabilityVoterStrategy projectAccessCapabilityVoterStrategy;

    /**
     * A null strategy throws NullPointerException here rather than later inside vote.
     */
    public ProjectDownloadCapabilityVoter(IProjectAccessCapabilityVoterStrategy projectAccessCapabilityVoterStrategy) {
        this.projectAccessCapabilityVoterStrategy = Objects.requireNonNull(projectAccessCapabilityVoterStrategy);
    }

    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // A null type or capability falls into this branch and yields ABSTAIN, because equals is
        // called on the string literal.
        if (!"Project".equals(type) || !"download".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        // The identifier is forwarded without any check; this method does not validate it.
        return this.projectAccessCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
