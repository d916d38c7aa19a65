package fr.brarivan.ocp.application.history;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * The history of a project lists its revisions and their authors; the revisions made within the hour are cleaned
 * down to the first and the newest (the cleaner is a feature the setting ocp.enabled turns on); restoring the first
 * revision gives the project its first name back; the latest revision may not be deleted and an older one may.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "ocp.enabled=revision-cleaner")
@ActiveProfiles("dev")
class ProjectHistoryTest {

	private static final String REVISIONS = "subscription($input: ProjectRevisionEventInput!) { projectRevisionEvent(input: $input) { __typename "
			+ "... on ProjectRevisionsPayload { projectRevisions { id projectId authors { username } } } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Test
	void listsCleansRestoresAndDeletesRevisions() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String ownerName = newAccount(this.context, "Administrator");
		signIn(this.accountSearchService, ownerName);
		Project project = newProject(this.context, ownerName);
		PerseusHttp owner = new PerseusHttp(this.port, ownerName, PASSWORD);

		JsonNode revisions = this.revisions(owner, project);
		assertThat(revisions).isNotEmpty();
		assertThat(revisions.findValuesAsText("projectId")).containsOnly(project.getId());
		assertThat(revisions.at("/0/authors").findValuesAsText("username")).contains(ownerName);

		// each rename (by the owner) makes a revision; within the hour only the first and the newest are kept
		SecurityContextHolder.clearContext();
		for (String name : List.of("second", "third", "fourth")) {
			assertThat(mutate(owner, "renameProject", Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "newName", name)).get("__typename").asText()).isEqualTo("SuccessPayload");
		}
		String first = revisions.at("/0/id").asText();
		List<String> kept = this.revisions(owner, project).findValuesAsText("id");
		assertThat(kept).hasSize(2).contains(first);

		String latest = kept.stream().filter(revision -> !revision.equals(first)).findFirst().orElseThrow();
		assertThat(mutate(owner, "deleteProjectRevision", Map.of("id", UUID.randomUUID(), "projectRevisionId", latest)).get("__typename").asText()).isEqualTo("ErrorPayload");

		assertThat(mutate(owner, "restoreProjectRevision", Map.of("id", UUID.randomUUID(), "projectRevisionId", first)).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(query(owner, "query($projectId: ID!) { viewer { project(projectId: $projectId) { name } } }", Map.of("projectId", project.getId())).at("/viewer/project/name").asText())
				.isEqualTo(project.getName());

		assertThat(mutate(owner, "deleteProjectRevision", Map.of("id", UUID.randomUUID(), "projectRevisionId", first)).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.revisions(owner, project).findValuesAsText("id")).isNotEmpty().doesNotContain(first);
	}

	/** The revisions of the project, the first event of the history subscription. */
	private JsonNode revisions(PerseusHttp http, Project project) throws Exception {
		JsonNode event = http.subscribe(REVISIONS, Map.of("input", Map.of("id", UUID.randomUUID(), "projectId", project.getId()))).poll(10, TimeUnit.SECONDS);
		assertThat(event).isNotNull();
		assertThat(event.at("/data/projectRevisionEvent/__typename").asText()).as(event.toString()).isEqualTo("ProjectRevisionsPayload");
		return event.at("/data/projectRevisionEvent/projectRevisions");
	}
}
