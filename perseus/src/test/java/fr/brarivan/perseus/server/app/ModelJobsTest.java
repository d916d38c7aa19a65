/*
 * Runs the server on a random port under the "dev" profile and drives model operations over
 * GraphQL and REST as a project owner. These cover metamodel registration, model creation and
 * reading, publication through transaction jobs, icon and image upload and read, job visibility
 * and object search. Before each test a fresh owner and project are made, and the fields http,
 * models and projectId are set from them, so every test works in a project of its own. Some tests
 * make other accounts, such as a stranger, a second owner or a server admin, to check who may act
 * or read.
 */
package fr.brarivan.perseus.server.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.oauth.FriendTests;
import fr.brarivan.perseus.server.oslc.OslcTests;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;

import fr.brarivan.perseus.server.services.IconService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * The model core's jobs through their GraphQL fields and REST routes: metamodels, models, publication, images, search.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ModelJobsTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * Set by newProject before each test. It holds Basic credentials of the project's owner.
	 */
	private PerseusHttp http;

	private PerseusModels models;

	private String projectId;

	/** A project administrator with a project of their own. */
	@BeforeEach
	void newProject() throws Exception {
		// A new owner for every test keeps the models, jobs and images of one test out of
		// another's project.
		Owner owner = OslcTests.newOwner(this.context, this.port);
		this.projectId = owner.projectId();
		this.http = owner.http();
		this.models = new PerseusModels(this.http);
	}

	@Test
	void registersMetamodelsAndListsThemAlsoByPattern() throws Exception {
		// The unique name keeps this metamodel apart from those other tests register on the same
		// server.
		String name = OcpTests.unique("mm");
		String hash = this.models.registerMetamodel("http://test.example/" + name);
		// The full list also holds metamodels from other tests, so only containment of this hash
		// is checked.
		assertThat(this.http.graphql("{ viewer { metamodels { name uri nsPrefix hash } } }").at("/data/viewer/metamodels").findValuesAsText("hash")).contains(hash);
		// Searching by the unique name matches only this metamodel, so index 0 is the one
		// registered.
		JsonNode byPattern = this.http.graphql("query q($p: String) { viewer { metamodelsByPattern(pattern: $p) { pattern metamodels { name hash metaclasses { name iconURL } } } } }", Map.of("p", name))
				.at("/data/viewer/metamodelsByPattern");
		assertThat(byPattern.at("/metamodels/0/hash").asText()).isEqualTo(hash);
		assertThat(byPattern.at("/metamodels/0/metaclasses").findValuesAsText("name")).containsExactly("Thing");
		// the same metamodel again: refused, it is registered already
		assertThat(this.models.mutation("registerMetamodels", "RegisterMetamodelsSuccessPayload { message }", Map.of("data", PerseusModels.metamodel("http://test.example/" + name)))
				.path("__typename").asText()).isEqualTo("ErrorPayload");
	}

	@Test
	void createsReadsAndBrowsesAModel() throws Exception {
		// An unpublished model sits next to a published one, so the project's model list must hold
		// both ids.
		long created = this.models.createModel(this.projectId, "empty");
		long modelId = this.models.publishedModel(this.projectId, "browsed");
		// modelObjects asks for two ids, and breadCrumbs asks for the path to "part".
		JsonNode project = this.http.graphql("""
				query q($p: ID!, $m: Int) { viewer { project(projectId: $p) { model(modelId: $m) { id name description } models { id name }
				  currentEditingContext { modelObjects(modelId: $m, objectIds: ["root", "part"]) { objectId title type } breadCrumbs(modelId: $m, objectId: "part") { objectId title } } } } }
				""", Map.of("p", this.projectId, "m", modelId)).at("/data/viewer/project");
		assertThat(project.at("/model/name").asText()).isEqualTo("browsed");
		assertThat(project.at("/models").findValuesAsText("id")).containsExactlyInAnyOrder(Long.toString(created), Long.toString(modelId));
		assertThat(project.at("/currentEditingContext/modelObjects").findValuesAsText("title")).containsExactlyInAnyOrder("Root", "Part");
		// The crumbs of "part" list its ancestors only, here "root", and not the object itself.
		assertThat(project.at("/currentEditingContext/breadCrumbs").findValuesAsText("objectId")).containsExactly("root");

		// an account without access to the project creates no model in it
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		PerseusHttp stranger = new PerseusHttp(this.port, OcpTests.newAccount(this.context, null), OcpTests.PASSWORD);
		SecurityContextHolder.clearContext();
		// The refused mutation leaves createModel null in the response data.
		assertThat(stranger.graphql("mutation m($input: CreateModelInput!) { createModel(input: $input) { __typename } }",
				Map.of("input", Map.of("id", UUID.randomUUID().toString(), "projectId", this.projectId, "name", "intruder"))).at("/data/createModel").isNull()).isTrue();
		// The owner's own listing confirms that no model named intruder was created.
		assertThat(this.http.graphql("query q($p: ID!) { viewer { project(projectId: $p) { models { name } } } }", Map.of("p", this.projectId))
				.at("/data/viewer/project/models").findValuesAsText("name")).doesNotContain("intruder");
	}

	@Test
	void publishesAModelThroughATransactionJob() throws Exception {
		String hash = this.models.registerMetamodel();
		long modelId = this.models.createModel(this.projectId, "published");
		// The content is a Root object holding Part. publish answers the job's JSON, including its
		// uid and result outcome.
		JsonNode job = this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "published", PerseusModels.thing("root", "Root", PerseusModels.thing("part", "Part"))));
		assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("SUCCESS");
		// The jobs of the last day include this publication's job.
		assertThat(this.http.graphql("{ viewer { jobs(days: 1) { uid status } } }").at("/data/viewer/jobs").findValuesAsText("uid")).contains(job.path("uid").asText());
		assertThat(this.objectTitles(modelId)).containsExactlyInAnyOrder("Root", "Part");

		// content naming an unknown metaclass: the job ends in error and the published objects stay
		JsonNode failed = this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "published", "{\"uid\": \"x\", \"metaclass\": \"t:Nothing\"}"));
		assertThat(failed.at("/result/outcome").asText()).isEqualTo("ERROR");
		// After the failed job the titles are still Root and Part.
		assertThat(this.objectTitles(modelId)).containsExactlyInAnyOrder("Root", "Part");
		// a new publication replaces the model's objects
		this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "published", PerseusModels.thing("root", "Root")));
		// Part is gone after republishing only Root, so a publication replaces the objects and
		// does not merge them.
		assertThat(this.objectTitles(modelId)).containsExactly("Root");
		// a DELETE publication deletes nothing: the job ends without error, the model and its objects stay
		JsonNode deleted = this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "published").replace("\"UPDATE\"", "\"DELETE\""));
		assertThat(deleted.at("/result/outcome").asText()).as(deleted.toString()).isEqualTo("SUCCESS");
		assertThat(this.http.graphql("query q($p: ID!) { viewer { project(projectId: $p) { models { id } } } }", Map.of("p", this.projectId))
				.at("/data/viewer/project/models").findValuesAsText("id")).contains(Long.toString(modelId));
		assertThat(this.objectTitles(modelId)).containsExactly("Root");

		// a cancelled transaction takes no more content
		String cancelled = this.models.openTransaction("cancelled");
		assertThat(this.models.mutation("cancelTransaction", "CancelTransactionSuccessPayload { message }", Map.of("transactionId", cancelled)).path("__typename").asText())
				.isEqualTo("CancelTransactionSuccessPayload");
		// Writing to the cancelled transaction answers 500.
		assertThat(this.models.writeTransaction(cancelled, "{}").statusCode()).isEqualTo(500);
	}

	@Test
	void publishesAnEmptySingleValuedContainment() throws Exception {
		String uri = "http://test.example/" + OcpTests.unique("mm");
		// Registers a variant of the test metamodel whose "many", unbounded containment is
		// rewritten to an upper bound of 1.
		this.models.mutation("registerMetamodels", "RegisterMetamodelsSuccessPayload { message }",
				Map.of("data", PerseusModels.metamodel(uri).replace("\"many\": true, \"upperBound\": -1", "\"upperBound\": 1")));
		// The loop keeps the hash of the metamodel whose uri equals the one just registered.
		String hash = "";
		for (JsonNode metamodel : this.http.graphql("{ viewer { metamodels { uri hash } } }").at("/data/viewer/metamodels")) {
			hash = metamodel.path("uri").asText().equals(uri) ? metamodel.path("hash").asText() : hash;
		}
		long modelId = this.models.createModel(this.projectId, "single");
		// Root is published with no Part, so the single-valued containment is empty, and the job
		// must still succeed.
		JsonNode job = this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "single", PerseusModels.thing("root", "Root")));
		assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("SUCCESS");
	}

	@Test
	void uploadsIconsAndModelImagesAndReadsThemBack() throws Exception {
		// Unique bytes give a content hash that no earlier upload shares.
		byte[] icon = OcpTests.unique("icon").getBytes(StandardCharsets.UTF_8);
		assertThat(this.models.mutation("uploadIcons", "UploadIconsSuccessPayload { id }",
				Map.of("iconsData", List.of(Map.of("mimeType", "image/png", "data", Base64.getEncoder().encodeToString(icon), "width", 16, "height", 16)))).path("__typename").asText())
				.isEqualTo("UploadIconsSuccessPayload");
		// icons and images are read as the web page does, in a session opened by the login form
		HttpResponse<byte[]> iconRead = this.http.getInSession("/api/images/icons/" + IconService.computeHash(icon), HttpResponse.BodyHandlers.ofByteArray());
		assertThat(iconRead.body()).isEqualTo(icon);
		assertThat(iconRead.headers().firstValue("Content-Type")).hasValue("image/png");

		long modelId = this.models.createModel(this.projectId, "pictured");
		byte[] image = OcpTests.unique("image").getBytes(StandardCharsets.UTF_8);
		// The image hash is computed the same way, sent with the upload, and used again in the
		// read path.
		String hash = IconService.computeHash(image);
		JsonNode uploaded = this.http.graphql("mutation m($input: PublishImageInput!) { uploadModelImage(input: $input) { __typename ... on ErrorPayload { message } } }",
				Map.of("input", Map.of("id", UUID.randomUUID().toString(), "modelId", modelId,
						"image", Map.of("hash", hash, "data", Base64.getEncoder().encodeToString(image), "mimeType", "image/png", "width", 20, "height", 10))));
		assertThat(uploaded.at("/data/uploadModelImage/__typename").asText()).as(uploaded.toString()).isEqualTo("UploadImageSuccessPayload");
		// Images are read by project, model and hash.
		assertThat(this.http.getInSession("/image/" + this.projectId + "/" + modelId + "/" + hash, HttpResponse.BodyHandlers.ofByteArray()).body()).isEqualTo(image);
		// Of the two hashes asked about, the uploaded one is known for this model and is left out.
		// Only "unknown" comes back.
		assertThat(this.http.graphql("query q($m: Int) { viewer { checkImages(hashes: [\"%s\", \"unknown\"], modelId: $m) } }".formatted(hash), Map.of("m", modelId))
				.at("/data/viewer/checkImages").toString()).isEqualTo("[\"unknown\"]");
	}

	@Test
	void aModelImageIsReadOnlyThroughTheProjectOfItsModel() throws Exception {
		long modelId = this.models.createModel(this.projectId, "pictured");
		byte[] image = OcpTests.unique("image").getBytes(StandardCharsets.UTF_8);
		String hash = IconService.computeHash(image);
		this.http.graphql("mutation m($input: PublishImageInput!) { uploadModelImage(input: $input) { __typename } }", Map.of("input", Map.of("id", UUID.randomUUID().toString(),
				"modelId", modelId, "image", Map.of("hash", hash, "data", Base64.getEncoder().encodeToString(image), "mimeType", "image/png", "width", 20, "height", 10))));
		// another account asks for it through its own project: not found
		Owner other = OslcTests.newOwner(this.context, this.port);
		// The second owner sends its own project id together with the first project's model id and
		// image hash.
		HttpResponse<byte[]> read = other.http().getInSession("/image/" + other.projectId() + "/" + modelId + "/" + hash, HttpResponse.BodyHandlers.ofByteArray());
		assertThat(read.statusCode()).isEqualTo(404);
		// The body is not the image bytes, so nothing of the image leaks through the 404.
		assertThat(read.body()).isNotEqualTo(image);
	}

	@Test
	void aJobIsReadByItsAccountAndTheServerAdministratorsOnly() throws Exception {
		String hash = this.models.registerMetamodel();
		long modelId = this.models.createModel(this.projectId, "published");
		// Only the job's uid is kept. The read checks below are made with it.
		String uid = this.models.publish(PerseusModels.update(this.projectId, hash, modelId, "published", PerseusModels.thing("root", "Root"))).path("uid").asText();
		String query = "query job($uid: String) { viewer { job(uid: $uid) { uid } } }";
		// Another project owner gets a null job for this uid.
		assertThat(OslcTests.newOwner(this.context, this.port).http().graphql(query, Map.of("uid", uid)).at("/data/viewer/job").isNull()).isTrue();
		// A server administrator reads the same job by its uid.
		assertThat(FriendTests.newServerAdmin(this.context, this.port).graphql(query, Map.of("uid", uid)).at("/data/viewer/job/uid").asText()).isEqualTo(uid);
	}

	@Test
	void searchesModelObjectsByName() throws Exception {
		long modelId = this.models.publishedModel(this.projectId, "searched");
		JsonNode search = this.http.graphql("""
				query q($p: ID!, $m: Int) { viewer { project(projectId: $p) { search(searchInput: {id: "%s", modelIds: [$m], metaclassNames: [], objectName: "par"}) {
				  results { edges { node { id name metaclassName modelId modelName } } } } } } }
				""".formatted(UUID.randomUUID()), Map.of("p", this.projectId, "m", modelId)).at("/data/viewer/project/search/results/edges");
		// The name "par" finds the object titled Part, whose id is "part", and not the root.
		assertThat(search.findValuesAsText("id")).containsExactly("part");
		assertThat(search.at("/0/node/modelName").asText()).isEqualTo("searched");
	}

	/**
	 * Asks for "root", "part" and "x". Ids the model does not hold give no entry, so after only
	 * Root is republished the list is just "Root".
	 */
	private List<String> objectTitles(long modelId) throws Exception {
		return this.http.graphql("query q($p: ID!, $m: Int) { viewer { project(projectId: $p) { currentEditingContext { modelObjects(modelId: $m, objectIds: [\"root\", \"part\", \"x\"]) { title } } } } }",
				Map.of("p", this.projectId, "m", modelId)).at("/data/viewer/project/currentEditingContext/modelObjects").findValuesAsText("title");
	}
}
