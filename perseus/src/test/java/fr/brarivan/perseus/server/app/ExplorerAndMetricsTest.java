/*
 * Runs the whole server on a random port under the "dev" profile and drives it over HTTP as a
 * fresh project owner made by OslcTests.newOwner. One test reads the explorer representation, its
 * tree and an object's properties form, the last two through GraphQL WebSocket subscriptions.
 * Another reads the project's events as a server-sent event stream while a second model is
 * published. A third reads the global metrics route, first as a server admin and then as a plain
 * account. Each test makes its own accounts, project and models, with PerseusModels doing the
 * publishing and PerseusHttp the transport.
 */
package fr.brarivan.perseus.server.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.oslc.OslcTests;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * The explorer representation of a project, the project's events and the server metrics, through their entries.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ExplorerAndMetricsTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * The tree is queried and subscribed to by this id, and the representations list hands back
	 * this same id.
	 */
	private static final String EXPLORER = "explorer://?treeDescriptionId=perseus_explorer_tree_description";

	/**
	 * The explorer is a representation of the project's editing context; its tree gives the models, and the objects
	 * under the expanded items only; the properties form of an object has a widget for each of its features (the default
	 * description: no property mappings).
	 */
	@Test
	@Timeout(120)
	void theExplorerTreeAndThePropertiesFormOfAnObjectAreBrowsed() throws Exception {
		// The owner comes with a project of its own and a PerseusHttp signed in as that account.
		Owner owned = OslcTests.newOwner(this.context, this.port);
		PerseusModels models = new PerseusModels(owned.http());
		long modelId = models.publishedModel(owned.projectId(), "browsed");
		// The metaclass filter settings are saved before the tree subscription starts. They name
		// the test metamodel's pattern and its Thing metaclass.
		models.mutation("updateMetaclassFilterSettings", "UpdateMetaclassFilterSettingsSuccessPayload { id }",
				Map.of("metaclassFilters", List.of(Map.of("metamodelPattern", "test.example", "metaclassNames", List.of("Thing")))));
		// A single request asks for three things: the explorer, an aliased details id that does
		// not exist, and a list of two ids of which only the explorer is a representation.
		JsonNode context = owned.http().graphql("""
				query q($projectId: ID!, $explorer: String) { viewer { project(projectId: $projectId) { currentEditingContext { id
				  representation(representationId: $explorer) { id label kind descriptionId }
				  unknown: representation(representationId: "details://?objectIds=1~root") { id }
				  representations(representationIds: [$explorer, "1~root"]) { edges { node { id label } } pageInfo { count } } } } } }
				""", Map.of("projectId", owned.projectId(), "explorer", EXPLORER));
		JsonNode editingContext = context.at("/data/viewer/project/currentEditingContext");
		assertThat(editingContext.at("/representation/label").asText()).as(context.toString()).isEqualTo("Explorer");
		assertThat(editingContext.at("/representation/descriptionId").asText()).isEqualTo("perseus_explorer_tree_description");
		assertThat(editingContext.at("/representation/kind").asText()).isEqualTo("siriusComponents://representation?type=Tree");
		// The unknown representation resolves to null, and a "not found" error comes back in the
		// same response. The other fields still resolve.
		assertThat(editingContext.at("/unknown").isNull()).isTrue();
		assertThat(context.at("/errors/0/message").asText()).contains("not found");
		// Of the two ids asked for, only the explorer is found, so the page count is 1.
		assertThat(editingContext.at("/representations/pageInfo/count").asInt()).isEqualTo(1);
		assertThat(editingContext.at("/representations/edges/0/node/id").asText()).isEqualTo(EXPLORER);

		// Tree ids of objects are the model id, "~" and the object id. For example, model 42 gives
		// "42~root".
		String root = modelId + "~root";
		// Only the model id is listed as expanded, so the model's objects appear but the objects
		// under them are not loaded. poll waits at most 30 seconds and answers null if no event
		// came.
		JsonNode tree = owned.http().subscribe("""
				subscription s($input: TreeEventInput!) { treeEvent(input: $input) { ... on TreeRefreshedEventPayload { tree { children {
				  id label kind hasChildren children { id label hasChildren children { id } } } } } } }
				""", Map.of("input", Map.of("id", UUID.randomUUID().toString(), "editingContextId", editingContext.path("id").asText(), "representationId", EXPLORER,
				"expanded", List.of(String.valueOf(modelId))))).poll(30, TimeUnit.SECONDS);
		JsonNode model = tree.at("/data/treeEvent/tree/children/0");
		assertThat(model.path("id").asText() + " " + model.path("label").asText() + " " + model.path("kind").asText()).as(tree.toString()).isEqualTo(modelId + " browsed Model");
		JsonNode object = model.at("/children/0");
		// The root reports hasChildren true while its children list stays empty, because its id
		// was not in "expanded".
		assertThat(object.path("id").asText() + " " + object.path("label").asText() + " " + object.path("hasChildren").asText()).isEqualTo(root + " Root true");
		assertThat(object.path("children").isEmpty()).isTrue();

		JsonNode form = owned.http().subscribe("""
				subscription s($input: FormEventInput!) { formEvent(input: $input) { ... on FormRefreshedEventPayload { form { pages { label groups {
				  widgets { kind label value items { label } } } } } } } }
				""", Map.of("input", Map.of("id", UUID.randomUUID().toString(), "editingContextId", editingContext.path("id").asText(), "objectIds", List.of(root))))
				.poll(30, TimeUnit.SECONDS);
		JsonNode page = form.at("/data/formEvent/form/pages/0");
		assertThat(page.path("label").asText()).as(form.toString()).isEqualTo("Root");
		List<String> widgets = new ArrayList<>();
		// Each widget is flattened into its kind, label and value, followed by the list of its
		// item labels. A text field valued Root with no items gives "Textfield label Root[]". The
		// list widget's JSON null value prints as "null", then "[Part]".
		page.at("/groups/0/widgets").forEach(widget -> widgets.add(widget.path("kind").asText() + " " + widget.path("label").asText() + " "
				+ widget.path("value").asText() + widget.path("items").findValuesAsText("label")));
		assertThat(widgets).containsExactlyInAnyOrder("Textfield label Root[]", "List parts null[Part]");
	}

	@Test
	@Timeout(120)
	void theProjectEventsGiveTheProjectSummaryAgainWhenAModelIsPublished() throws Exception {
		Owner owned = OslcTests.newOwner(this.context, this.port);
		PerseusModels models = new PerseusModels(owned.http());
		long first = models.publishedModel(owned.projectId(), "first");
		// This subscription goes over a plain HTTP POST that asks for text/event-stream, not over
		// the WebSocket.
		Map<String, Object> body = Map.of("query", """
				subscription s($input: ProjectEventInput!) { perseusProjectEvent(input: $input) { __typename
				  ... on PerseusProjectRefreshedEventPayload { summary { id currentUserModels { id name } } } } }
				""", "variables", Map.of("input", Map.of("id", UUID.randomUUID().toString(), "projectId", owned.projectId())));
		// ofLines hands over lines as the server sends them, so events can be read while the
		// stream stays open. Each "data:" line holds one event's JSON after the 5-character
		// prefix.
		HttpResponse<Stream<String>> response = HttpClient.newHttpClient().send(owned.http().request("/api/graphql").header("Content-Type", "application/json")
				.header("Accept", "text/event-stream").POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(body))).build(), HttpResponse.BodyHandlers.ofLines());
		try (Stream<String> lines = response.body()) {
			Iterator<JsonNode> events = lines.filter(line -> line.startsWith("data:")).map(line -> this.json(line.substring(5))).iterator();
			// The first event is the summary at subscription time, which lists only the model
			// "first".
			JsonNode initial = events.next();
			assertThat(initial.at("/data/perseusProjectEvent/summary/id").asText()).as(initial.toString()).isEqualTo(owned.projectId());
			assertThat(initial.at("/data/perseusProjectEvent/summary/currentUserModels").findValuesAsText("name")).containsExactly("first");

			// Publishing while the stream is open must push a new event. events.next() blocks
			// until one arrives, and the test's 120-second timeout bounds that wait.
			long second = models.publishedModel(owned.projectId(), "second");
			JsonNode refreshed = events.next();
			assertThat(refreshed.at("/data/perseusProjectEvent/__typename").asText()).as(refreshed.toString()).isEqualTo("PerseusProjectRefreshedEventPayload");
			// The refreshed summary lists both model ids. Only containment is checked, so further
			// models do not fail the test.
			assertThat(refreshed.at("/data/perseusProjectEvent/summary/currentUserModels").findValuesAsText("id")).contains(String.valueOf(first), String.valueOf(second));
		}
	}

	/**
	 * Checked exceptions are rethrown unchecked, so this method can be used inside the stream's
	 * map lambda.
	 */
	private JsonNode json(String text) {
		try {
			return new ObjectMapper().readTree(text);
		} catch (Exception exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * The password login grants the account's own role; a server admin account is made as the default accounts' initializer
	 * makes its admin (the role given at creation).
	 */
	@Test
	void serverMetricsAreForServerAdminsOnly() throws Exception {
		Owner owned = OslcTests.newOwner(this.context, this.port);
		new PerseusModels(owned.http()).publishedModel(owned.projectId(), "counted");
		// newAccount runs with the "admin" account signed in on this thread. The context is
		// cleared before newAdmin, so that call runs with no one signed in.
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		String plain = OcpTests.newAccount(this.context, null);
		SecurityContextHolder.clearContext();
		String admin = OcpTests.newAdmin(this.context);

		// The metrics route is read in a session opened by the login form, not with Basic
		// credentials.
		HttpResponse<String> response = new PerseusHttp(this.port, admin, OcpTests.PASSWORD).getInSession("/api/metrics/global", HttpResponse.BodyHandlers.ofString());
		assertThat(response.statusCode()).isEqualTo(200);
		JsonNode metrics = new ObjectMapper().readTree(response.body());
		// This test alone has added three active accounts, the owner, plain and admin, so the
		// count is at least 3.
		assertThat(metrics.get("nbActiveAccount").asLong()).isGreaterThanOrEqualTo(3);
		assertThat(metrics.get("nbProject").asLong()).isEqualTo(this.context.getBean(IProjectRepository.class).count());
		// The published model makes the maximum at least 1, and no single maximum can exceed the
		// sum.
		assertThat(metrics.get("nbMaxModel").asLong()).isBetween(1L, metrics.get("sumModel").asLong());
		// The published model holds Root and Part, which gives the lower bound of 2 objects.
		assertThat(metrics.get("nbMaxObject").asLong()).isBetween(2L, metrics.get("sumObject").asLong());

		// The same route answers 401 to a session of an account made without the admin role.
		assertThat(new PerseusHttp(this.port, plain, OcpTests.PASSWORD).getInSession("/api/metrics/global", HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(401);
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.port + path));
	}

}
