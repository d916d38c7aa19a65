/*
 * Checks project ownership and visibility through GraphQL. An Administrator account owns a project
 * created directly through the context, reads back its owners and its privacy, and makes it public
 * after a second account's attempt is refused. A newly made server admin then moves the owner's
 * projects to that second account. The project helper sends the same query with whichever client
 * it is given, so the owner and the admin read the project the same way.
 */
package fr.brarivan.ocp.application.projectownership;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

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
 * The owner of a new (private) project reads its owners and visibility, makes it public (another account may
 * not), reads the project roles; the server administrator transfers the owner's projects to another account.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ProjectOwnershipTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Test
	void readsAndEditsOwnershipAndVisibility() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String ownerName = newAccount(this.context, "Administrator");
		String otherName = newAccount(this.context, null);
		// The project is created while its owner is signed in, and the context is cleared before
		// any HTTP call.
		signIn(this.accountSearchService, ownerName);
		Project project = newProject(this.context, ownerName);
		SecurityContextHolder.clearContext();
		PerseusHttp owner = new PerseusHttp(this.port, ownerName, PASSWORD);

		assertThat(this.project(owner, project).get("owners").findValuesAsText("username")).containsExactly(ownerName);
		// owners is read through a fragment on User, so the query also asks for __typename, and
		// the first owner must be a User.
		assertThat(this.project(owner, project).at("/owners/0/__typename").asText()).isEqualTo("User");
		assertThat(this.project(owner, project).get("isPrivate").asBoolean()).isTrue();
		// contains lets any further roles pass, as long as these three are present.
		assertThat(query(owner, "{ viewer { projectRoles { name } } }", Map.of()).at("/viewer/projectRoles").findValuesAsText("name")).contains("READ", "WRITE", "ADMIN");

		// The same map is sent by the refused account and then by the owner, so both calls carry
		// the same id.
		Map<String, Object> makePublic = Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "isPrivate", false);
		// refused: an error payload or the access denial, depending on the exception wrapper in place
		Throwable refusal = catchThrowable(() -> assertThat(mutate(new PerseusHttp(this.port, otherName, PASSWORD), "editProjectVisibility", makePublic).get("__typename").asText())
				.isNotEqualTo("SuccessPayload"));
		// Passes in either case. A null throwable means the payload type was not SuccessPayload.
		// Otherwise the message must mention FORBIDDEN; a failed isNotEqualTo is also caught, but
		// its message lacks FORBIDDEN, so the test still fails.
		assertThat(refusal).satisfiesAnyOf(thrown -> assertThat(thrown).isNull(), thrown -> assertThat(thrown).hasMessageContaining("FORBIDDEN"));
		// Reading visibility again shows that the refused call left the project private.
		assertThat(this.project(owner, project).get("isPrivate").asBoolean()).isTrue();
		assertThat(mutate(owner, "editProjectVisibility", makePublic).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.project(owner, project).get("isPrivate").asBoolean()).isFalse();

		PerseusHttp admin = new PerseusHttp(this.port, newAdmin(this.context), PASSWORD);
		// A new owner name that no account was created for answers an ErrorPayload.
		assertThat(mutate(admin, "transferOwnership", Map.of("id", UUID.randomUUID(), "currentOwner", ownerName, "newOwner", unique("nobody"))).get("__typename").asText()).isEqualTo("ErrorPayload");
		assertThat(mutate(admin, "transferOwnership", Map.of("id", UUID.randomUUID(), "currentOwner", ownerName, "newOwner", otherName)).get("__typename").asText()).isEqualTo("SuccessPayload");
		// The admin reads the project after the transfer, and otherName must be its only owner.
		assertThat(this.project(admin, project).get("owners").findValuesAsText("username")).containsExactly(otherName);
	}

	private JsonNode project(PerseusHttp http, Project project) throws Exception {
		return query(http, "query($projectId: ID!) { viewer { project(projectId: $projectId) { isPrivate owners { __typename ... on User { username } } } } }", Map.of("projectId", project.getId()))
				.at("/viewer/project");
	}
}
