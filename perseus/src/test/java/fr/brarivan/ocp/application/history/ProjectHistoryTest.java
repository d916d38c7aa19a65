package fr.brarivan.ocp.application.history;

import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.source;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.history.controllers.MutationDeleteProjectRevisionDataFetcher;
import fr.brarivan.ocp.application.history.controllers.MutationRestoreProjectRevisionDataFetcher;
import fr.brarivan.ocp.application.history.controllers.ProjectRevisionAuthorsDataFetcher;
import fr.brarivan.ocp.application.history.controllers.SubscriptionProjectRevisionEventDataFetcher;
import fr.brarivan.ocp.application.history.dto.ProjectRevisionDTO;
import fr.brarivan.ocp.application.history.dto.ProjectRevisionsPayload;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectUpdateService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import reactor.core.publisher.Flux;

/**
 * Job: the history of a project lists its revisions and their authors; the revisions made within the hour are cleaned
 * down to the first and the newest (the cleaner is a feature the setting ocp.enabled turns on); restoring the first
 * revision gives the project its first name back; the latest revision may not be deleted and an older one may.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "ocp.enabled=revision-cleaner")
@ActiveProfiles("dev")
class ProjectHistoryTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private SubscriptionProjectRevisionEventDataFetcher projectRevisionEvent;

	@Autowired
	private ProjectRevisionAuthorsDataFetcher authors;

	@Autowired
	private MutationDeleteProjectRevisionDataFetcher deleteProjectRevision;

	@Autowired
	private IProjectUpdateService projectUpdateService;

	@Autowired
	private MutationRestoreProjectRevisionDataFetcher restoreProjectRevision;

	@Autowired
	private IProjectSearchService projectSearchService;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void listsCleansRestoresAndDeletesRevisions() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String owner = newAccount(this.context, "Administrator");
		signIn(this.accountSearchService, owner);
		Project project = newProject(this.context, owner);

		List<ProjectRevisionDTO> revisions = this.revisions(project);
		assertThat(revisions).isNotEmpty().allSatisfy(revision -> assertThat(revision.projectId()).isEqualTo(project.getId()));
		List<UserDTO> revisionAuthors = this.authors.get(source(revisions.get(0)));
		assertThat(revisionAuthors).extracting(UserDTO::username).contains(owner);

		// each rename makes a revision; within the hour only the first and the newest are kept
		for (String name : List.of("second", "third", "fourth")) {
			new TransactionTemplate(this.transactionManager).execute(status -> this.projectUpdateService.renameProject(() -> UUID.randomUUID(), project.getId(), name));
		}
		List<ProjectRevisionDTO> kept = this.revisions(project);
		assertThat(kept).hasSize(2);
		assertThat(kept).extracting(ProjectRevisionDTO::id).contains(revisions.get(0).id());

		UUID first = revisions.get(0).id();
		UUID latest = kept.stream().filter(revision -> !revision.id().equals(first)).findFirst().orElseThrow().id();
		assertThat(this.deleteProjectRevision.get(input(Map.of("id", UUID.randomUUID(), "projectRevisionId", latest)))).isInstanceOf(ErrorPayload.class);

		assertThat(this.restoreProjectRevision.get(input(Map.of("id", UUID.randomUUID(), "projectRevisionId", first))).get(10, TimeUnit.SECONDS)).isInstanceOf(SuccessPayload.class);
		assertThat(this.projectSearchService.findById(project.getId())).get().extracting(Project::getName).isEqualTo(project.getName());

		assertThat(this.deleteProjectRevision.get(input(Map.of("id", UUID.randomUUID(), "projectRevisionId", first)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.revisions(project)).extracting(ProjectRevisionDTO::id).isNotEmpty().doesNotContain(first);
	}

	private List<ProjectRevisionDTO> revisions(Project project) throws Exception {
		var first = Flux.from(this.projectRevisionEvent.get(input(Map.of("id", UUID.randomUUID(), "projectId", project.getId())))).blockFirst(Duration.ofSeconds(10));
		return ((ProjectRevisionsPayload) first).projectRevisions();
	}
}
