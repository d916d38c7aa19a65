/*
 * Sets up three accounts and one project on the test thread, then asks the GraphQL endpoint for
 * the viewer's capabilities as each account in turn and compares the flags. The server
 * administrator and an Administrator-role owner are checked against the same project. The project
 * is then made public so that an account without a role can read it too. Flags are gathered
 * through all(), which keeps a missing field distinct from false.
 */
package fr.brarivan.ocp.application.capabilities;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * What the viewer may do follows its server role (and, on a project, its ownership): the server administrator
 * manages licences but not teams, an administrator manages organizations and teams, an account without a role
 * nothing; account creation stays off while the setting is off.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ViewerCapabilitiesTest {

	/**
	 * One query returns both the server-wide capabilities and those on one project, which is why
	 * it needs a project id.
	 */
	private static final String CAPABILITIES = "query($projectId: ID!) { viewer { capabilities { accounts { canCreate } licenses { canList canRegister } "
			+ "organizations { canCreate canList } teams { canCreate canList } } project(projectId: $projectId) { capabilities { canCreateWebhook } } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Test
	void capabilitiesFollowTheViewersRoleAndOwnership() throws Exception {
		// Setup runs with the thread signed in: first as the server administrator while the two
		// accounts are created, then as the new administrator, who is passed as owner to
		// newProject.
		signIn(this.accountSearchService, "admin", "Server Admin");
		String administrator = newAccount(this.context, "Administrator");
		String nobody = newAccount(this.context, null);
		signIn(this.accountSearchService, administrator);
		Project project = newProject(this.context, administrator);
		// Clears the test thread's sign-in once setup is done; later calls go over HTTP with their
		// own credentials.
		SecurityContextHolder.clearContext();

		// A further administrator made by newAdmin, who does not own the project.
		JsonNode admin = this.capabilities(newAdmin(this.context), project);
		assertThat(this.all(admin, "/viewer/capabilities/licenses/canList", "/viewer/capabilities/licenses/canRegister")).containsOnly(true);
		assertThat(this.all(admin, "/viewer/capabilities/teams/canCreate", "/viewer/capabilities/accounts/canCreate")).containsOnly(false);

		JsonNode owner = this.capabilities(administrator, project);
		assertThat(this.all(owner, "/viewer/capabilities/organizations/canCreate", "/viewer/capabilities/organizations/canList", "/viewer/capabilities/teams/canCreate",
				"/viewer/capabilities/teams/canList", "/viewer/project/capabilities/canCreateWebhook")).containsOnly(true);
		assertThat(this.all(owner, "/viewer/capabilities/licenses/canList", "/viewer/capabilities/licenses/canRegister")).containsOnly(false);

		// made public, so that the other account sees the project
		mutate(new PerseusHttp(this.port, administrator, PASSWORD), "editProjectVisibility", Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "isPrivate", false));
		// Without the visibility change the project field would be null for this account. all()
		// would then give nulls, and the containsOnly(false) check would fail.
		JsonNode other = this.capabilities(nobody, project);
		assertThat(this.all(other, "/viewer/capabilities/organizations/canCreate", "/viewer/capabilities/organizations/canList", "/viewer/capabilities/teams/canCreate",
				"/viewer/capabilities/teams/canList", "/viewer/capabilities/licenses/canList", "/viewer/project/capabilities/canCreateWebhook")).containsOnly(false);
	}

	private JsonNode capabilities(String username, Project project) throws Exception {
		return query(new PerseusHttp(this.port, username, PASSWORD), CAPABILITIES, Map.of("projectId", project.getId()));
	}

	private List<Boolean> all(JsonNode data, String... paths) {
		List<Boolean> values = new ArrayList<>();
		for (String path : paths) {
			JsonNode value = data.at(path);
			// A missing or null field yields null, not false. asBoolean would read it as false and
			// let a containsOnly(false) check pass on an absent field.
			values.add(value.isBoolean() ? value.asBoolean() : null);
		}
		return values;
	}
}
