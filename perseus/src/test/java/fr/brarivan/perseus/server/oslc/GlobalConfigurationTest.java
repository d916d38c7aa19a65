/*
 * Checks the configuration management side against a running server, with projects made by
 * OslcTests.newOwner. One test parses the RDF/XML of the configuration catalog and of one
 * project's service provider, read in a login-form session; the others drive GraphQL mutations and
 * project queries. The second test relies on call order: assigning a configuration to a model
 * fails until the project's global configurations are activated, activation succeeds once and is
 * then refused, and only afterwards do the model assignment and the user's own selection stick.
 * The third shows that a model cannot be reached through another project's editing context.
 */
package fr.brarivan.perseus.server.oslc;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.vocabulary.DCTerms;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Jobs: a configuration manager reads the configuration management catalog and a project's service provider; a
 * project administrator turns global configurations on, a model gets its configuration and a user selects theirs.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class GlobalConfigurationTest {

	/**
	 * Namespace of the configuration vocabulary; the catalog must name it as a domain, and the
	 * provider's resource types are built on it.
	 */
	private static final String CONFIG = "http://open-services.net/ns/config#";

	/**
	 * Stream URI given as both a model's and a user's configuration; the tests compare only what
	 * the server echoes back.
	 */
	private static final String STREAM = "http://configs.example/streams/main";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void configurationCatalogListsTheProjectsAsConfigurationProviders() throws Exception {
		Owner owner = OslcTests.newOwner(this.context, this.port);
		Model catalog = this.rdf(owner, "/oslc/config/catalog");
		// Uses contains rather than containsExactly, since the catalog lists every project on the
		// shared server, including those made by other tests.
		assertThat(catalog.listObjectsOfProperty(DCTerms.identifier).mapWith(node -> node.asLiteral().getString()).toList()).contains(owner.projectId());
		assertThat(catalog.listObjectsOfProperty(catalog.createProperty("http://open-services.net/ns/core#domain")).mapWith(node -> node.asResource().getURI()).toList()).contains(CONFIG);

		Model provider = this.rdf(owner, "/oslc/config/serviceProvider/" + owner.projectId());
		// The provider describes a single project, so its identifier list must be exactly that
		// project's id.
		assertThat(provider.listObjectsOfProperty(DCTerms.identifier).mapWith(node -> node.asLiteral().getString()).toList()).containsExactly(owner.projectId());
		assertThat(provider.listObjectsOfProperty(provider.createProperty("http://open-services.net/ns/core#resourceType")).mapWith(node -> node.asResource().getURI()).toList())
				.containsExactlyInAnyOrder(CONFIG + "Configuration", CONFIG + "Component");
	}

	@Test
	void projectModelAndUserGetTheirGlobalConfiguration() throws Exception {
		Owner owner = OslcTests.newOwner(this.context, this.port);
		JsonNode model = mutation(owner.http(), "createModel", "CreateModelInput", Map.of("projectId", owner.projectId(), "name", "Model"), "... on CreateModelSuccessPayload { modelId }");
		int modelId = model.path("modelId").asInt();
		String editingContextId = OslcTests.project(owner, "currentEditingContext { id }").at("/currentEditingContext/id").asText();
		// The same assignment input is sent before and after activation, so the two outcomes
		// differ only by the project's state.
		Map<String, Object> assignment = Map.of("editingContextId", editingContextId, "modelId", modelId, "configuration", Map.of("uri", STREAM, "title", "Main stream"));

		assertThat(OslcTests.project(owner, "globalConf").path("globalConf").asBoolean()).isFalse();
		// Before activation, the mutation returns an error whose message says global
		// configurations are not enabled.
		assertThat(mutation(owner.http(), "assignModelGlobalConf", "AssignModelGlobalConfInput", assignment, "").path("message").asText()).contains("not enabled");
		Map<String, Object> activation = Map.of("projectId", owner.projectId());
		assertThat(mutation(owner.http(), "activateProjectGlobalConf", "ActivateProjectGlobalConfInput", activation, "").path("__typename").asText())
				.isEqualTo("ActivateProjectGlobalConfSuccessPayload");
		// A second activation is refused rather than ignored, so a caller cannot treat it as a
		// no-op.
		assertThat(mutation(owner.http(), "activateProjectGlobalConf", "ActivateProjectGlobalConfInput", activation, "").path("message").asText()).contains("already enabled");
		assertThat(OslcTests.project(owner, "globalConf").path("globalConf").asBoolean()).isTrue();

		assertThat(mutation(owner.http(), "assignModelGlobalConf", "AssignModelGlobalConfInput", assignment, "").path("__typename").asText()).isEqualTo("AssignModelGlobalConfSuccessPayload");
		assertThat(OslcTests.project(owner, "model(modelId: " + modelId + ") { assignedGlobalConf { uri title } }").at("/model/assignedGlobalConf/title").asText()).isEqualTo("Main stream");
		// The user's selection is stored per editing context, apart from the model's assignment,
		// and is read back through currentUserGlobalConf.
		assertThat(mutation(owner.http(), "setCurrentUserGlobalConf", "SetCurrentUserGlobalConfInput", Map.of("editingContextId", editingContextId,
				"configuration", Map.of("uri", STREAM, "title", "Main stream")), "").path("__typename").asText()).isEqualTo("SetCurrentUserGlobalConfSuccessPayload");
		assertThat(OslcTests.project(owner, "currentUserGlobalConf { uri }").at("/currentUserGlobalConf/uri").asText()).isEqualTo(STREAM);
	}

	@Test
	void aModelGetsAConfigurationOnlyThroughTheEditingContextOfItsProject() throws Exception {
		Owner owner = OslcTests.newOwner(this.context, this.port);
		int modelId = mutation(owner.http(), "createModel", "CreateModelInput", Map.of("projectId", owner.projectId(), "name", "Model"), "... on CreateModelSuccessPayload { modelId }")
				.path("modelId").asInt();
		// another account, global configurations on in its own project, names that model in its own editing context
		Owner other = OslcTests.newOwner(this.context, this.port);
		mutation(other.http(), "activateProjectGlobalConf", "ActivateProjectGlobalConfInput", Map.of("projectId", other.projectId()), "");
		String editingContextId = OslcTests.project(other, "currentEditingContext { id }").at("/currentEditingContext/id").asText();
		JsonNode assigned = mutation(other.http(), "assignModelGlobalConf", "AssignModelGlobalConfInput", Map.of("editingContextId", editingContextId, "modelId", modelId,
				"configuration", Map.of("uri", STREAM, "title", "Main stream")), "");
		// The model lives in owner's project, so looking it up from other's editing context finds
		// nothing; the payload is printed on failure.
		assertThat(assigned.path("message").asText()).as(assigned.toString()).contains("Unable to find a model");
		// The failed call must not have attached a configuration to the model as a side effect.
		assertThat(OslcTests.project(owner, "model(modelId: " + modelId + ") { assignedGlobalConf { uri } }").at("/model/assignedGlobalConf").isNull()).isTrue();
	}

	/** Reads an OSLC route in a session opened by the login form (the route takes no Basic credentials). */
	private Model rdf(Owner owner, String path) throws Exception {
		// The Accept header asks for RDF/XML; any other status than 200 fails with the body in the
		// message.
		HttpResponse<String> response = owner.http().getInSession(path, BodyHandlers.ofString(), "Accept", "application/rdf+xml");
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		return ModelFactory.createDefaultModel().read(new StringReader(response.body()), null, "RDF/XML");
	}
}
