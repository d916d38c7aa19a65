package fr.brarivan.ocp.application.team;

import static fr.brarivan.ocp.OcpTests.arguments;
import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.source;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.controllers.MutationAddTeamMemberDataFetcher;
import fr.brarivan.ocp.application.team.controllers.MutationCreateTeamDataFetcher;
import fr.brarivan.ocp.application.team.controllers.MutationDeleteTeamDataFetcher;
import fr.brarivan.ocp.application.team.controllers.MutationGrantProjectAccessDataFetcher;
import fr.brarivan.ocp.application.team.controllers.MutationRemoveTeamMemberDataFetcher;
import fr.brarivan.ocp.application.team.controllers.MutationRenameTeamDataFetcher;
import fr.brarivan.ocp.application.team.controllers.MutationRevokeProjectAccessDataFetcher;
import fr.brarivan.ocp.application.team.controllers.TeamMembersDataFetcher;
import fr.brarivan.ocp.application.team.controllers.ViewerTeamDataFetcher;
import fr.brarivan.ocp.application.team.dto.CreateTeamSuccessPayload;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IPermissionService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a contributor creates a team, renames it, adds a member, gives the team write access to one of its projects
 * (the member may then edit the project, not delete it), revokes it, removes the member and deletes the team; the
 * member may not edit the team.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class TeamsTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private MutationCreateTeamDataFetcher createTeam;

	@Autowired
	private MutationRenameTeamDataFetcher renameTeam;

	@Autowired
	private MutationAddTeamMemberDataFetcher addTeamMember;

	@Autowired
	private MutationRemoveTeamMemberDataFetcher removeTeamMember;

	@Autowired
	private MutationGrantProjectAccessDataFetcher grantProjectAccess;

	@Autowired
	private MutationRevokeProjectAccessDataFetcher revokeProjectAccess;

	@Autowired
	private MutationDeleteTeamDataFetcher deleteTeam;

	@Autowired
	private ViewerTeamDataFetcher team;

	@Autowired
	private TeamMembersDataFetcher teamMembers;

	@Autowired
	private IProjectRoleSearchService projectRoleSearchService;

	@Autowired
	private IPermissionService permissionService;

	@Autowired
	private ICapabilityEvaluator capabilityEvaluator;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void createsRenamesStaffsGrantsRevokesAndDeletesATeam() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String owner = newAccount(this.context, "Contributor");
		String memberName = newAccount(this.context, "Contributor");
		Account member = this.accountSearchService.findByUsername(memberName).orElseThrow();

		signIn(this.accountSearchService, owner);
		Project project = newProject(this.context, owner);
		var created = this.createTeam.get(input(Map.of("id", UUID.randomUUID(), "ownerId", owner, "name", unique("team"))));
		UUID teamId = ((CreateTeamSuccessPayload) created).team().id();

		String newName = unique("renamed");
		assertThat(this.renameTeam.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId, "newName", newName)))).isInstanceOf(SuccessPayload.class);
		TeamDTO renamed = this.team.get(arguments(Map.of("teamId", teamId.toString())));
		assertThat(renamed.name()).isEqualTo(newName);

		assertThat(this.addTeamMember.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId, "username", memberName)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.teamMembers.get(source(renamed))).extracting(UserDTO::username).contains(memberName);

		UUID write = this.projectRoleSearchService.findByName("WRITE").orElseThrow().getId();
		signIn(this.accountSearchService, memberName);
		assertThat(this.capabilityEvaluator.hasCapability("Project", project.getId(), "edit")).isFalse();
		signIn(this.accountSearchService, owner);
		assertThat(this.grantProjectAccess.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId, "projectId", project.getId(), "projectRoleId", write)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.permissionService.findProjectUserAccessLevels(project.getId(), member.getId())).containsExactly("READ", "WRITE");
		signIn(this.accountSearchService, memberName);
		assertThat(this.capabilityEvaluator.hasCapability("Project", project.getId(), "edit")).isTrue();
		assertThat(this.capabilityEvaluator.hasCapability("Project", project.getId(), "delete")).isFalse();
		signIn(this.accountSearchService, owner);
		assertThat(this.revokeProjectAccess.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId, "projectId", project.getId())))).isInstanceOf(SuccessPayload.class);
		assertThat(this.permissionService.findProjectUserAccessLevels(project.getId(), member.getId())).isEmpty();

		signIn(this.accountSearchService, memberName);
		assertThat(this.capabilityEvaluator.hasCapability("Project", project.getId(), "edit")).isFalse();
		assertThatThrownBy(() -> this.renameTeam.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId, "newName", "taken over")))).isInstanceOf(AccessDeniedException.class);

		signIn(this.accountSearchService, owner);
		assertThat(this.removeTeamMember.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId, "username", memberName)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.teamMembers.get(source(renamed))).extracting(UserDTO::username).doesNotContain(memberName);
		assertThat(this.deleteTeam.get(input(Map.of("id", UUID.randomUUID(), "teamId", teamId)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.team.get(arguments(Map.of("teamId", teamId.toString())))).isNull();
	}
}
