/*
 * Votes on whether someone may administrate a project by handing the Project/admin pair to an
 * injected project-permission strategy and abstaining on any other pair. The annotation registers
 * the voter for that type and capability with its description text, and each vote runs in a
 * read-only transaction.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IProjectPermissionCapabilityVoterStrategy;

import java.util.Objects;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link ICapabilityVoter} checking that someone can administrate a given project.
 */
@CapabilityVoter(type = "Project", capability = "admin", description = """
		Someone can administrate a project if the following criteria are satisfied:

		- They have a role with the Project:admin permission

		and at least one of the following criteria are met:

		- They are the owner of the project
		- They have the admin role in the organization owning the project
		- They have a project role with the Project:admin permission
		""")
public class ProjectAdminCapabilityVoter implements ICapabilityVoter {

	private final IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy;

	public ProjectAdminCapabilityVoter(IProjectPermissionCapabilityVoterStrategy projectPermissionCapabilityVoterStrategy) {
		this.projectPermissionCapabilityVoterStrategy = Objects.requireNonNull(projectPermissionCapabilityVoterStrategy);
	}

	@Override
	@Transactional(readOnly = true)
	public CapabilityVote vote(String type, String identifier, String capability) {
		// Both values must match exactly and case-sensitively; a null type or capability falls
		// through to ABSTAIN.
		if ("Project".equals(type) && "admin".equals(capability)) {
			// The strategy receives the original arguments unchanged, with identifier being the
			// project to check.
			return this.projectPermissionCapabilityVoterStrategy.vote(type, identifier, capability);
		}
		return CapabilityVote.ABSTAIN;
	}

}
