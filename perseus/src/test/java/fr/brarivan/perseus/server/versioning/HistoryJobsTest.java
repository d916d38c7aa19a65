/*
 * Checks the project history that model publications leave, read over GraphQL. Before each test a
 * fresh owner publishes a "history" model twice, with another model published in between, and the
 * fields store the ids the tests query. The tests then read commits per model and per object,
 * read-only editing contexts of a commit, baselines, and access from another account's project.
 * One test builds the legacy history migrator directly from the context's beans.
 */
package fr.brarivan.perseus.server.versioning;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.OcpTests;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oslc.OslcTests;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;
import fr.brarivan.perseus.server.services.versioning.migration.ProjectHistoryMigrator;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Jobs: the history a model's publications leave in a project of two models (commits of each model, of one object, one
 * commit and its read-only editing context), and the branches and baselines of that history.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class HistoryJobsTest {

	/**
	 * Commit selection reused so a single commit can be compared with an entry of a commit list.
	 */
	private static final String COMMIT = "{ version message timestamp commiter { username } branch { id title } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * The fields are filled by publishedTwice before each test and read by the tests and by input.
	 */
	private PerseusHttp http;

	private PerseusModels models;

	private String owner;

	private String projectId;

	private long modelId;

	/**
	 * Stays 0 until the first pass of the publishing loop sets it, which is how the loop publishes
	 * the other model only once.
	 */
	private long otherModelId;

	private String branchId;

	/**
	 * Current editing context of the project, sent with every mutation input.
	 */
	private String editingContextId;

	/**
	 * A project administrator's project with a model published twice: its two objects, then a change of "part"; another
	 * model of the project is published in between.
	 */
	@BeforeEach
	void publishedTwice() throws Exception {
		Owner owner = OslcTests.newOwner(this.context, this.port);
		this.owner = owner.username();
		this.projectId = owner.projectId();
		this.http = owner.http();
		this.models = new PerseusModels(this.http);
		String hash = this.models.registerMetamodel();
		this.modelId = this.models.createModel(this.projectId, "history");
		// The first pass publishes root with "Part", the second renames part to "Part renamed";
		// root is unchanged between them.
		for (String part : new String[] { "Part", "Part renamed" }) {
			JsonNode job = this.models.publish(PerseusModels.update(this.projectId, hash, this.modelId, "history", PerseusModels.thing("root", "Root", PerseusModels.thing("part", part))));
			assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("SUCCESS");
			// After the first publication only, so the project's commits are history, other,
			// history.
			if (this.otherModelId == 0) {
				this.otherModelId = this.models.publishedModel(this.projectId, "other");
			}
		}
		this.editingContextId = this.project("currentEditingContext { id }").at("/currentEditingContext/id").asText();
		// The current editing context is expected to be on the branch titled Master.
		JsonNode branch = this.project("editingContextBranch(editingContextId: \"" + this.editingContextId + "\") { id title }").at("/editingContextBranch");
		assertThat(branch.path("title").asText()).as(branch.toString()).isEqualTo("Master");
		this.branchId = branch.path("id").asText();
	}

	@Test
	void publicationsAreReadAsCommits() throws Exception {
		// Commits come newest first: entry 0 has the higher version.
		JsonNode modelCommits = this.project("modelCommits(branchId: \"%s\", limit: 10, modelId: %d) %s".formatted(this.branchId, this.modelId, COMMIT)).at("/modelCommits");
		assertThat(modelCommits).as(modelCommits.toString()).hasSize(2);
		int last = modelCommits.at("/0/version").asInt();
		assertThat(modelCommits.at("/1/version").asInt()).isLessThan(last);
		assertThat(modelCommits.at("/0/message").asText()).isEqualTo("publication of history");
		assertThat(modelCommits.at("/0/commiter/username").asText()).isEqualTo(this.owner);
		assertThat(modelCommits.at("/0/branch/id").asText()).isEqualTo(this.branchId);
		JsonNode otherCommits = this.project("modelCommits(branchId: \"%s\", limit: 10, modelId: %d) { version }".formatted(this.branchId, this.otherModelId)).at("/modelCommits");
		// Versions are consecutive across the project, so the other model's single commit sits
		// just below history's latest; with versions 1 and 3 for history, the other has 2.
		assertThat(otherCommits.findValuesAsText("version")).as(otherCommits.toString()).containsExactly(Integer.toString(last - 1));

		String objectCommits = "modelObjectCommits(branchId: \"%s\", limit: 10, modelId: %d, objectId: \"%s\") { version }";
		// part changed in both publications, so it has 2 commits; root only in the first, so 1.
		assertThat(this.project(objectCommits.formatted(this.branchId, this.modelId, "part")).at("/modelObjectCommits")).hasSize(2);
		assertThat(this.project(objectCommits.formatted(this.branchId, this.modelId, "root")).at("/modelObjectCommits")).hasSize(1);
		// With maxVersion equal to the newest version only one commit is answered, so the newest
		// is left out.
		assertThat(this.project("modelCommits(branchId: \"%s\", limit: 10, maxVersion: %d, modelId: %d) { version }".formatted(this.branchId, last, this.modelId))
				.at("/modelCommits")).hasSize(1);

		// A commit read alone must equal its entry in the model's list.
		JsonNode commit = this.project("commit(branchId: \"%s\", version: %d) %s".formatted(this.branchId, last, COMMIT)).at("/commit");
		assertThat(commit).isEqualTo(modelCommits.get(0));
		// last - 1 is the other model's commit, before history's rename.
		JsonNode commitEditingContext = this.project("commitEditingContext(branchId: \"%s\", version: %d)".formatted(this.branchId, last - 1));
		assertThat(commitEditingContext.at("/commitEditingContext").asText()).as(commitEditingContext.toString()).isNotBlank();
		String readOnlyContext = commitEditingContext.at("/commitEditingContext").asText();
		// A read-only context still resolves to the branch its commit is on.
		assertThat(this.project("editingContextBranch(editingContextId: \"" + readOnlyContext + "\") { id }").at("/editingContextBranch/id").asText()).isEqualTo(this.branchId);
		JsonNode earlier = this.http.graphql("query q($e: ID!, $m: Int) { viewer { editingContext(editingContextId: $e) { modelObjects(modelId: $m, objectIds: [\"root\", \"part\"]) { title } } } }",
				Map.of("e", readOnlyContext, "m", this.modelId));
		// Read at that earlier commit, part still has its first title, Part.
		assertThat(earlier.at("/data/viewer/editingContext/modelObjects").findValuesAsText("title")).as(earlier.toString()).containsExactlyInAnyOrder("Root", "Part");
	}

	@Test
	void objectsWhoseIdsHoldLikeWildcardsAreReadInACommit() throws Exception {
		// Object ids holding _ and %, which act as LIKE wildcards, must still be read by their
		// exact ids.
		String hash = this.models.registerMetamodel();
		long modelId = this.models.createModel(this.projectId, "wildcards");
		this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "wildcards", PerseusModels.thing("_root", "Root", PerseusModels.thing("part%1", "Part"))));
		// limit 1 answers only the newest commit, the one just published.
		int version = this.project("modelCommits(branchId: \"%s\", limit: 1, modelId: %d) { version }".formatted(this.branchId, modelId)).at("/modelCommits/0/version").asInt();
		String context = this.project("commitEditingContext(branchId: \"%s\", version: %d)".formatted(this.branchId, version)).at("/commitEditingContext").asText();
		JsonNode read = this.http.graphql("query q($e: ID!, $m: Int) { viewer { editingContext(editingContextId: $e) { modelObjects(modelId: $m, objectIds: [\"_root\", \"part%1\"]) { title } } } }",
				Map.of("e", context, "m", modelId));
		assertThat(read.at("/data/viewer/editingContext/modelObjects").findValuesAsText("title")).as(read.toString()).containsExactlyInAnyOrder("Root", "Part");
	}

	@Test
	void baselinesAreMadeOnCommitsOfTheBranchAndDeleted() throws Exception {
		JsonNode branch = this.project("branch(branchId: \"%s\") { id title startingPoint { version } }".formatted(this.branchId)).at("/branch");
		assertThat(branch.path("title").asText()).as(branch.toString()).isEqualTo("Master");
		// The model's newest commit is the one the baseline is made on.
		int version = this.project("modelCommits(branchId: \"%s\", limit: 1, modelId: %d) { version }".formatted(this.branchId, this.modelId)).at("/modelCommits/0/version").asInt();

		// input adds the editing context, project, model and branch ids to the version and title.
		JsonNode created = this.models.mutation("createBaseline", "CreateBaselineSuccessPayload { baseline { id title commitId { branchId version } } }",
				this.input("version", version, "title", "Release 1"));
		assertThat(created.at("/baseline/title").asText()).as(created.toString()).isEqualTo("Release 1");
		assertThat(created.at("/baseline/commitId/branchId").asText()).isEqualTo(this.branchId);
		assertThat(created.at("/baseline/commitId/version").asInt()).isEqualTo(version);
		String baselineId = created.at("/baseline/id").asText();
		// A version that the branch does not reach must answer an error, not a baseline.
		assertThat(this.models.mutation("createBaseline", "CreateBaselineSuccessPayload { baseline { id } }", this.input("version", version + 100, "title", "Nowhere"))
				.path("__typename").asText()).isEqualTo("ErrorPayload");

		String fields = "{ id title commit { version branch { id } } }";
		JsonNode baseline = this.project("baseline(baselineId: \"%s\") %s".formatted(baselineId, fields)).at("/baseline");
		assertThat(baseline.path("title").asText()).isEqualTo("Release 1");
		assertThat(baseline.at("/commit/version").asInt()).isEqualTo(version);
		assertThat(baseline.at("/commit/branch/id").asText()).isEqualTo(this.branchId);
		// The branch's only baseline, and the model's only baseline, must equal the one read by
		// id.
		assertThat(this.project("baselines(branchId: \"%s\") %s".formatted(this.branchId, fields)).at("/baselines")).containsExactly(baseline);
		assertThat(this.project("modelBaselines(modelId: %d) %s".formatted(this.modelId, fields)).at("/modelBaselines")).containsExactly(baseline);
		assertThat(this.project("baselineEditingContext(baselineId: \"%s\")".formatted(baselineId)).at("/baselineEditingContext").asText()).isNotBlank();

		// Deleting by id must remove the baseline from the branch list and from lookups by id.
		JsonNode deleted = this.models.mutation("deleteBaseline", "DeleteBaselineSuccessPayload { id }", this.input("baselineId", baselineId));
		assertThat(deleted.path("__typename").asText()).as(deleted.toString()).isEqualTo("DeleteBaselineSuccessPayload");
		assertThat(this.project("baselines(branchId: \"%s\") { id }".formatted(this.branchId)).at("/baselines")).isEmpty();
		assertThat(this.project("baseline(baselineId: \"%s\") { id }".formatted(baselineId)).at("/baseline").isNull()).isTrue();
	}

	@Test
	void theHistoryIsReadOnlyThroughItsProject() throws Exception {
		// A baseline is made first, so the other account has a branch, a commit and a baseline to
		// look for.
		int version = this.project("modelCommits(branchId: \"%s\", limit: 1, modelId: %d) { version }".formatted(this.branchId, this.modelId)).at("/modelCommits/0/version").asInt();
		String baselineId = this.models.mutation("createBaseline", "CreateBaselineSuccessPayload { baseline { id } }", this.input("version", version, "title", "Release 1"))
				.at("/baseline/id").asText();
		// another account asks its own project for this project's branch, commit and baseline: none is found
		Owner other = OslcTests.newOwner(this.context, this.port);
		// Positional format indexes let one branch id fill both the branch and commit lookups.
		JsonNode foreign = OslcTests.project(other, "branch(branchId: \"%1$s\") { id } commit(branchId: \"%1$s\", version: %2$d) { version } baseline(baselineId: \"%3$s\") { id }"
				.formatted(this.branchId, version, baselineId));
		assertThat(foreign.path("branch").isNull()).as(foreign.toString()).isTrue();
		assertThat(foreign.path("commit").isNull()).as(foreign.toString()).isTrue();
		assertThat(foreign.path("baseline").isNull()).as(foreign.toString()).isTrue();
	}

	/** Merging the legacy histories of a project into one project history needs the account named "system", the author of its root branch. */
	@Test
	void aProjectMigrationWithoutTheSystemAccountSavesNoHistory() {
		// A unique id, so no earlier history exists for this project.
		String legacyProject = OcpTests.unique("legacy");
		// The account search service is a bare mock that knows no account.
		ProjectHistoryMigrator migrator = new ProjectHistoryMigrator(this.context.getBean(IModelHistoryRepository.class), this.context.getBean(IHistoryRepository.class),
				this.context.getBean(IBranchRepository.class), this.context.getBean(IBaselineRepository.class), this.context.getBean(ICommitRepository.class),
				this.context.getBean(IResourceStateRepository.class), this.context.getBean(IVersioningFactory.class), this.context.getBean(IMigrationVersioningFactory.class),
				mock(IAccountSearchService.class), legacyProject, List.of());
		// The run must throw before saving, and the next assertion checks that no history was
		// saved for the project.
		assertThatThrownBy(migrator::run).isInstanceOf(NoSuchElementException.class);
		// nothing was written, so the migration may run again once the account exists
		assertThat(this.context.getBean(IHistoryRepository.class).findByProjectId(legacyProject)).isEmpty();
	}

	/**
	 * Arguments are key-value pairs that override the base ids: input("version", 5, "title",
	 * "Release 1") adds two keys to the four base ones. An odd count throws on the missing value.
	 */
	private Map<String, Object> input(Object... entries) {
		Map<String, Object> input = new HashMap<>(Map.of("editingContextId", this.editingContextId, "projectId", this.projectId, "modelId", this.modelId, "branchId", this.branchId));
		for (int i = 0; i < entries.length; i += 2) {
			input.put((String) entries[i], entries[i + 1]);
		}
		return input;
	}

	/** Reads the fields of the project and answers the project's node. */
	private JsonNode project(String fields) throws Exception {
		// The project id is passed as a variable; the caller's fields are spliced into the query
		// text.
		JsonNode json = this.http.graphql("query p($projectId: ID!) { viewer { project(projectId: $projectId) { " + fields + " } } }", Map.of("projectId", this.projectId));
		JsonNode project = json.at("/data/viewer/project");
		// Fails on a missing project or any GraphQL error, with the full response as the
		// description, so callers get an object node.
		assertThat(project.isObject() && !json.has("errors")).as(json.toString()).isTrue();
		return project;
	}
}
