/*
 * Takes a team through its whole life through GraphQL, as a Contributor owner. It checks what the
 * team's member may do on the owner's project both through the permission service and through the
 * capability evaluator. canAs calls signIn for the given user on the test thread before asking the
 * evaluator, so the identity on the thread changes from one check to the next. signOut clears the
 * security context after the test.
 */
package fr.brarivan.ocp.application.team;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IPermissionService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * A contributor creates a team, renames it, adds a member, gives the team write access to one of its projects
 * (the member may then edit the project, not delete it), revokes it, removes the member and deletes the team; the
 * member may not edit the team.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class TeamsTest {

	/**
	 * Team query shared by the team helper; it selects the name and member usernames that the
	 * assertions read.
	 */
	private static final String TEAM = "query($teamId: String) { viewer { team(teamId: $teamId) { name members { username } } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private IProjectRoleSearchService projectRoleSearchService;

	@Autowired
	private IPermissionService permissionService;

	@Autowired
	private ICapabilityEvaluator capabilityEvaluator;

	/**
	 * Runs after the test even when it fails, clearing whatever identity the signIn and canAs
	 * calls leave on the thread.
	 */
	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void createsRenamesStaffsGrantsRevokesAndDeletesATeam() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String ownerName = newAccount(this.context, "Contributor");
		String memberName = newAccount(this.context, "Contributor");
		// The member's account id is needed for the permission service lookup.
		Account member = this.accountSearchService.findByUsername(memberName).orElseThrow();
		// The project is created while the owner is signed in.
		signIn(this.accountSearchService, ownerName);
		Project project = newProject(this.context, ownerName);
		PerseusHttp owner = new PerseusHttp(this.port, ownerName, PASSWORD);

		String teamId = mutate(owner, "createTeam", Map.of("id", UUID.randomUUID(), "ownerId", ownerName, "name", unique("team")), "... on CreateTeamSuccessPayload { team { id } }").at("/team/id").asText();
		String newName = unique("renamed");
		assertThat(this.typename(owner, "renameTeam", Map.of("id", UUID.randomUUID(), "teamId", teamId, "newName", newName))).isEqualTo("SuccessPayload");
		assertThat(this.team(owner, teamId).get("name").asText()).isEqualTo(newName);

		assertThat(this.typename(owner, "addTeamMember", Map.of("id", UUID.randomUUID(), "teamId", teamId, "username", memberName))).isEqualTo("SuccessPayload");
		assertThat(this.team(owner, teamId).get("members").findValuesAsText("username")).contains(memberName);

		UUID write = this.projectRoleSearchService.findByName("WRITE").orElseThrow().getId();
		// Before any grant the member lacks the edit capability, so the true answer after the
		// grant comes from the team's access.
		assertThat(this.canAs(memberName, project, "edit")).isFalse();
		assertThat(this.typename(owner, "grantProjectAccess", Map.of("id", UUID.randomUUID(), "teamId", teamId, "projectId", project.getId(), "projectRoleId", write))).isEqualTo("SuccessPayload");
		// Granting WRITE gives the member two access levels, READ then WRITE; containsExactly also
		// checks that order.
		assertThat(this.permissionService.findProjectUserAccessLevels(project.getId(), member.getId())).containsExactly("READ", "WRITE");
		assertThat(this.canAs(memberName, project, "edit")).isTrue();
		// WRITE covers edit but not delete.
		assertThat(this.canAs(memberName, project, "delete")).isFalse();
		// Revocation takes only the team and the project, with no role; afterwards the member has
		// no levels and loses edit.
		assertThat(this.typename(owner, "revokeProjectAccess", Map.of("id", UUID.randomUUID(), "teamId", teamId, "projectId", project.getId()))).isEqualTo("SuccessPayload");
		assertThat(this.permissionService.findProjectUserAccessLevels(project.getId(), member.getId())).isEmpty();
		assertThat(this.canAs(memberName, project, "edit")).isFalse();

		Map<String, Object> takeOver = Map.of("id", UUID.randomUUID(), "teamId", teamId, "newName", "taken over");
		// The member's attempt to rename the team is refused at the transport level: mutate throws
		// with FORBIDDEN in its message.
		assertThatThrownBy(() -> mutate(new PerseusHttp(this.port, memberName, PASSWORD), "renameTeam", takeOver)).hasMessageContaining("FORBIDDEN");

		assertThat(this.typename(owner, "removeTeamMember", Map.of("id", UUID.randomUUID(), "teamId", teamId, "username", memberName))).isEqualTo("SuccessPayload");
		assertThat(this.team(owner, teamId).get("members").findValuesAsText("username")).doesNotContain(memberName);
		assertThat(this.typename(owner, "deleteTeam", Map.of("id", UUID.randomUUID(), "teamId", teamId))).isEqualTo("SuccessPayload");
		// Once deleted, the team query gives a JSON null.
		assertThat(this.team(owner, teamId).isNull()).isTrue();
	}

	private String typename(PerseusHttp http, String field, Map<String, Object> input) throws Exception {
		return mutate(http, field, input).get("__typename").asText();
	}

	private JsonNode team(PerseusHttp http, String teamId) throws Exception {
		return query(http, TEAM, Map.of("teamId", teamId)).at("/viewer/team");
	}

	/**
	 * Checks the capability in-process rather than over HTTP, with "Project" as the type. Because
	 * it calls signIn for username, that identity stays on the thread until the next signIn or
	 * signOut.
	 */
	private boolean canAs(String username, Project project, String capability) {
		signIn(this.accountSearchService, username);
		return this.capabilityEvaluator.hasCapability("Project", project.getId(), capability);
	}
}
