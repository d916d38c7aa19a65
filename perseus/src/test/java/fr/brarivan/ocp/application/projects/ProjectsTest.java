/*
 * Creates, renames and deletes a project through GraphQL. Three accounts are made while the server
 * admin is signed in: an Administrator owner, a Contributor member and a stranger with no role.
 * The member gets READ on the project through a team, which lets it see the project but not rename
 * or delete it. The create helper builds a new input with its own id and a unique name on every
 * call, and the project helper reads the name and owners with the given client.
 */
package fr.brarivan.ocp.application.projects;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectRoleSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * A user creates a project of their own from the blank template (an account without a role may not, an unknown
 * template is not found), renames it and deletes it with its ownership; a member with read access may do neither.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ProjectsTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private IProjectRoleSearchService projectRoleSearchService;

	@Autowired
	private IProjectOwnershipSearchService projectOwnershipSearchService;

	@Test
	void createsRenamesAndDeletesAProject() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String ownerName = newAccount(this.context, "Administrator");
		String memberName = newAccount(this.context, "Contributor");
		String strangerName = newAccount(this.context, null);
		SecurityContextHolder.clearContext();
		PerseusHttp owner = new PerseusHttp(this.port, ownerName, PASSWORD);
		PerseusHttp member = new PerseusHttp(this.port, memberName, PASSWORD);

		// The success fragment returns the new project's id, which every later step uses as a
		// string.
		String projectId = mutate(owner, "createOwnedProject", this.create(ownerName, "blank-project"), "... on CreateProjectSuccessPayload { project { id } }").at("/project/id").asText();
		assertThat(this.project(owner, projectId).get("owners").findValuesAsText("username")).containsExactly(ownerName);
		// An unknown template answers with a payload whose message is the not-found text, rather
		// than throwing.
		assertThat(mutate(owner, "createOwnedProject", this.create(ownerName, "none")).get("message").asText()).isEqualTo("The object has not been found");
		// The account with no role is refused at the transport level, so mutate throws with
		// FORBIDDEN in its message.
		assertThatThrownBy(() -> mutate(new PerseusHttp(this.port, strangerName, PASSWORD), "createOwnedProject", this.create(strangerName, "blank-project"))).hasMessageContaining("FORBIDDEN");

		// The team, the membership and the READ grant give the member its access; these responses
		// are not asserted, but the refusals below depend on them.
		String teamId = mutate(owner, "createTeam", Map.of("id", UUID.randomUUID(), "ownerId", ownerName, "name", unique("team")), "... on CreateTeamSuccessPayload { team { id } }").at("/team/id").asText();
		mutate(owner, "addTeamMember", Map.of("id", UUID.randomUUID(), "teamId", teamId, "username", memberName));
		// The READ role id is looked up by name through the role search service, not hard-coded.
		UUID read = this.projectRoleSearchService.findByName("READ").orElseThrow().getId();
		mutate(owner, "grantProjectAccess", Map.of("id", UUID.randomUUID(), "teamId", teamId, "projectId", projectId, "projectRoleId", read));
		// The member sends these maps first and the owner sends them after, so the owner's calls
		// carry the same ids as the refused ones.
		Map<String, Object> rename = Map.of("id", UUID.randomUUID(), "projectId", projectId, "newName", "renamed");
		Map<String, Object> delete = Map.of("id", UUID.randomUUID(), "projectId", projectId);
		assertThat(mutate(member, "renameProject", rename).get("__typename").asText()).isEqualTo("ErrorPayload");
		assertThat(mutate(member, "deleteProject", delete).get("__typename").asText()).isEqualTo("ErrorPayload");
		// The name is read through the member's own client, which also shows that READ is enough
		// to query the project.
		assertThat(this.project(member, projectId).get("name").asText()).isNotEqualTo("renamed");

		assertThat(mutate(owner, "renameProject", rename).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.project(owner, projectId).get("name").asText()).isEqualTo("renamed");
		assertThat(mutate(owner, "deleteProject", delete).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.project(owner, projectId).isNull()).isTrue();
		// Deleting the project also removes its ownership records, which the search service
		// confirms by project id.
		assertThat(this.projectOwnershipSearchService.findAllByProjectId(projectId)).isEmpty();
	}

	/**
	 * Builds the input for createOwnedProject with a fresh id, a unique name and an empty
	 * libraryIds list.
	 */
	private Map<String, Object> create(String ownerId, String templateId) {
		return Map.of("id", UUID.randomUUID(), "ownerId", ownerId, "name", unique("project"), "templateId", templateId, "libraryIds", List.of());
	}

	private JsonNode project(PerseusHttp http, String projectId) throws Exception {
		return query(http, "query($projectId: ID!) { viewer { project(projectId: $projectId) { name owners { ... on User { username } } } } }", Map.of("projectId", projectId)).at("/viewer/project");
	}
}
