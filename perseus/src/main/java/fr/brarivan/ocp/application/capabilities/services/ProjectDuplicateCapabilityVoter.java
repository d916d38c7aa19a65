/*
 * Votes on duplicating a project. The only accepted request is type Project with capability
 * duplicate. It goes to the project access strategy with the original three arguments, and that
 * strategy's CapabilityVote is returned as it is. Any other request gets ABSTAIN, so this voter
 * gives no opinion on it.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectAccessCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

@CapabilityVoter(type = "Project", capability = "duplicate",
        description = "Someone can duplicate a project if the following criteria are satisfied:" + """


        - They have a role with the Project:duplicate permission
        """ + """

        and at least one of the following criteria are met:
        """ + """

        - The project is public
        - They are the owner of the project
        - They are in a team with an access rule for the project
        - They have the admin role in the organization owning the project
        """)
public class ProjectDuplicateCapabilityVoter implements ICapabilityVoter {

    /**
     * The field is injected through the constructor and never reassigned.
     */
    private final IProjectAccessCapabilityVoterStrategy projectAccessCapabilityVoterStrategy;

    public ProjectDuplicateCapabilityVoter(IProjectAccessCapabilityVoterStrategy projectAccessCapabilityVoterStrategy) {
        this.projectAccessCapabilityVoterStrategy = Objects.requireNonNull(projectAccessCapabilityVoterStrategy);
    }

    /**
     * The vote runs in a read-only transaction when the call goes through Spring's proxy; nothing
     * in this method writes.
     */
    @Override
    @Transactional(readOnly = true)
    public CapabilityVote vote(String type, String identifier, String capability) {
        // For example, ("Project", "p", "duplicate") is delegated. ("Project", "p", "download")
        // abstains here, even though the download voter accepts that pair.
        if (!"Project".equals(type) || !"duplicate".equals(capability)) {
            return CapabilityVote.ABSTAIN;
        }

        return this.projectAccessCapabilityVoterStrategy.vote(type, identifier, capability);
    }
}
