/*
 * Drives OSLC links end to end against a stub friend server started per test. linkedModel prepares
 * the shared fields each test uses: a fresh owner and project, a published model, its editing
 * context, and a friend with a provider and stored Basic credentials for user bob. changeLinks
 * adds or removes one satisfies link from the model's root object. backLinks reads the satisfiedBy
 * links the friend holds on an artifact, and invalidLinks lists links the server could not
 * complete. The tests cover back-links, failed deletions, refresh and preview, global
 * configurations, a publication that breaks a link, and concurrent creations on several models.
 */
package fr.brarivan.perseus.server.oslc;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.friends.stub.OslcServer;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Jobs: a model object is linked to artifacts of a friend server (which gets the back-links), links that could not be
 * completed are listed as invalid, retried and forced out, links are deleted; artifacts are refreshed and previewed.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OslcLinksTest {

	private static final String RM = "http://open-services.net/ns/rm#";

	/**
	 * Selection for the link mutations' success payload; the tests check how many link ids each
	 * list holds.
	 */
	private static final String LINK_IDS = "... on UpdateModelObjectOslcLinksSuccessPayload { createdLinkIds deletedLinkIds }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * Set by linkedModel, which each test calls first; JUnit builds a new instance per test method
	 * by default, so nothing carries over between tests.
	 */
	private Owner owner;

	private String editingContextId;

	private long modelId;

	private OslcServer oslc;

	private void linkedModel(OslcServer friend) throws Exception {
		this.oslc = friend;
		this.owner = OslcTests.newOwner(this.context, this.port);
		this.modelId = new PerseusModels(this.owner.http()).publishedModel(this.owner.projectId(), "linked");
		this.editingContextId = OslcTests.project(this.owner, "currentEditingContext { id }").at("/currentEditingContext/id").asText();
		friend.addUser("bob", "pw");
		friend.addProvider("reqs", "Requirements", RM);
		// The friend uses Basic authentication; the credentials are registered under the stub's
		// own realm before any link call.
		String friendKey = OslcTests.createFriend(this.context, this.port, friend.rootServicesUrl(), "BASIC");
		mutation(this.owner.http(), "registerFriendCredentials", "BasicCredentialsInput", Map.of("friendKey", friendKey, "realm", friend.oauth().realm(),
				"login", "bob", "password", "pw"), "");
	}

	private JsonNode changeLinks(String field, String artifactUrl, boolean add) throws Exception {
		return this.changeLinks(field, this.modelId, artifactUrl, add);
	}

	/**
	 * Exactly one of adds and deletes is non-empty: an add sends the link with its title, while a
	 * delete names only the link type and artifact URL.
	 */
	private JsonNode changeLinks(String field, long modelId, String artifactUrl, boolean add) throws Exception {
		Map<String, Object> link = Map.of("linkTypeUri", RM + "satisfies", "resourceUrl", artifactUrl, "title", "Requirement");
		// The changes always target the object with id root, labelled Root, with back-links not
		// ignored.
		Map<String, Object> changes = Map.of("modelId", modelId, "objectId", "root", "objectTitle", "Root", "ignoreBacklinks", false,
				"adds", add ? List.of(link) : List.of(), "deletes", add ? List.of() : List.of(Map.of("linkTypeUri", RM + "satisfies", "resourceUrl", artifactUrl)));
		return mutation(this.owner.http(), field, "UpdateModelObjectOslcLinksInput", Map.of("editingContextId", this.editingContextId, "changes", changes), LINK_IDS);
	}

	private List<String> backLinks(String artifactUrl) {
		// Throws if the friend no longer holds the artifact, so call it only for artifacts still
		// present.
		Model artifact = this.oslc.artifact(artifactUrl).orElseThrow();
		return artifact.listObjectsOfProperty(artifact.createProperty(RM + "satisfiedBy")).mapWith(node -> node.asResource().getURI()).toList();
	}

	private JsonNode invalidLinks() throws Exception {
		return OslcTests.project(this.owner, "model(modelId: " + this.modelId + ") { invalidLinks { id sourceLabel } }").at("/model/invalidLinks");
	}

	@Test
	void linksGetTheirBackLinksAndFailedOnesAreRetriedOrForcedOut() throws Exception {
		try (OslcServer friend = OslcServer.start(0)) {
			this.linkedModel(friend);
			String requirement = friend.addArtifact("reqs", "r1", "Requirement 1", RM + "Requirement");

			JsonNode created = this.changeLinks("createOslcLink", requirement, true);
			assertThat(created.path("createdLinkIds")).as(created.toString()).hasSize(1);
			// The back-link on the friend points at the linked object, whose URL ends with its id
			// root.
			assertThat(this.backLinks(requirement)).singleElement().asString().endsWith("/root");
			assertThat(this.invalidLinks()).isEmpty();

			friend.deleteArtifact(requirement);
			// With the artifact gone from the friend, the deletion still reports the link id as
			// deleted, but the link now shows up as invalid.
			String failedLinkId = this.changeLinks("deleteOslcLink", requirement, false).at("/deletedLinkIds/0").asText();
			assertThat(this.invalidLinks()).singleElement().satisfies(link -> {
				assertThat(link.path("id").asText()).isEqualTo(failedLinkId);
				assertThat(link.path("sourceLabel").asText()).isEqualTo("Root");
			});
			JsonNode retried = mutation(this.owner.http(), "retryOslcLinks", "RetryOslcLinksInput", Map.of("editingContextId", this.editingContextId,
					"modelId", this.modelId, "links", List.of(Map.of("id", failedLinkId, "sourceLabel", "Root"))), "");
			// The artifact is still missing, so the retry fails and the link stays invalid.
			assertThat(retried.path("__typename").asText()).as(retried.toString()).isEqualTo("ErrorPayload");
			// Forcing removes the link on this server, which clears the invalid list even though
			// the friend no longer has the artifact.
			JsonNode forced = mutation(this.owner.http(), "forceDeleteOslcLinks", "ForceDeleteModelOslcLinksInput", Map.of("editingContextId", this.editingContextId,
					"modelId", this.modelId, "linkIds", List.of(failedLinkId)), LINK_IDS);
			assertThat(forced.path("deletedLinkIds")).as(forced.toString()).hasSize(1);
			assertThat(this.invalidLinks()).isEmpty();
		}
	}

	@Test
	void linkedArtifactsAreRefreshedAndPreviewedAndTheLinkDeletedWithItsBackLink() throws Exception {
		try (OslcServer friend = OslcServer.start(0)) {
			this.linkedModel(friend);
			String requirement = friend.addArtifact("reqs", "r2", "Requirement 2", RM + "Requirement");
			this.changeLinks("createOslcLink", requirement, true);

			// Renames the artifact on the friend only, so the new title must come from
			// refreshOslcArtifacts fetching it again.
			friend.setLiteral(requirement, DCTerms.title.getURI(), "Requirement 2 (renamed)");
			JsonNode refreshed = mutation(this.owner.http(), "refreshOslcArtifacts", "RefreshOslcArtifactsInput", Map.of("projectId", this.owner.projectId(),
					"artifactUrls", List.of(requirement)), "... on RefreshOslcArtifactsSuccessPayload { artifactDescriptors { artifactUrl title types { uri } } }");
			assertThat(refreshed.at("/artifactDescriptors/0/title").asText()).as(refreshed.toString()).isEqualTo("Requirement 2 (renamed)");
			assertThat(refreshed.at("/artifactDescriptors/0/types/0/uri").asText()).isEqualTo(RM + "Requirement");

			JsonNode preview = mutation(this.owner.http(), "getPreview", "GetPreviewInput", Map.of("projectId", this.owner.projectId(), "modelId", this.modelId,
					"artifactUrl", requirement), "... on GetPreviewSuccessPayload { preview { document hintWidth hintHeight } }");
			// Expected preview: the artifact URL with ?preview=small as the document, and a 400px
			// by 200px size hint.
			assertThat(preview.path("preview").toString()).as(preview.toString())
					.isEqualTo("{\"document\":\"" + requirement + "?preview=small\",\"hintWidth\":\"400px\",\"hintHeight\":\"200px\"}");

			assertThat(this.changeLinks("deleteOslcLink", requirement, false).path("deletedLinkIds")).hasSize(1);
			// Deleting the link while the artifact exists also removes the friend's back-link.
			assertThat(this.backLinks(requirement)).isEmpty();
			assertThat(this.invalidLinks()).isEmpty();
		}
	}

	@Test
	void linksOfAModelUnderAGlobalConfigurationAreKeptWithoutBackLinks() throws Exception {
		try (OslcServer friend = OslcServer.start(0)) {
			this.linkedModel(friend);
			String requirement = friend.addArtifact("reqs", "r3", "Requirement 3", RM + "Requirement");
			// Built from the model id, so each test's stream URI is tied to its own model.
			String stream = "http://configs.example/streams/" + this.modelId;
			mutation(this.owner.http(), "activateProjectGlobalConf", "ActivateProjectGlobalConfInput", Map.of("projectId", this.owner.projectId()), "");
			mutation(this.owner.http(), "assignModelGlobalConf", "AssignModelGlobalConfInput", Map.of("editingContextId", this.editingContextId, "modelId", this.modelId,
					"configuration", Map.of("uri", stream, "title", "Stream")), "");

			assertThat(this.changeLinks("createOslcLink", requirement, true).path("createdLinkIds")).hasSize(1);
			// Under a global configuration, the link is kept but no back-link is written to the
			// friend.
			assertThat(this.backLinks(requirement)).isEmpty();
			// The configuration URI goes with the refresh, which still returns the artifact's
			// title.
			JsonNode refreshed = mutation(this.owner.http(), "refreshOslcArtifacts", "RefreshOslcArtifactsInput", Map.of("projectId", this.owner.projectId(),
					"configurationUri", stream, "artifactUrls", List.of(requirement)), "... on RefreshOslcArtifactsSuccessPayload { artifactDescriptors { title } }");
			assertThat(refreshed.at("/artifactDescriptors/0/title").asText()).as(refreshed.toString()).isEqualTo("Requirement 3");
			assertThat(this.changeLinks("deleteOslcLink", requirement, false).path("deletedLinkIds")).hasSize(1);
			assertThat(this.invalidLinks()).isEmpty();
		}
	}

	@Test
	void aPublicationThatBreaksLinksKeepsItsOwnMessageBeforeTheWarning() throws Exception {
		try (OslcServer friend = OslcServer.start(0)) {
			this.linkedModel(friend);
			PerseusModels models = new PerseusModels(this.owner.http());
			String hash = models.registerMetamodel();
			long modelId = models.createModel(this.owner.projectId(), "broken");
			// The first publication contains root; its result message is kept to compare with the
			// later one.
			JsonNode first = models.publish(PerseusModels.update(this.owner.projectId(), hash, modelId, "broken", PerseusModels.thing("root", "Root")));
			String requirement = friend.addArtifact("reqs", "r4", "Requirement 4", RM + "Requirement");
			assertThat(this.changeLinks("createOslcLink", modelId, requirement, true).path("createdLinkIds")).hasSize(1);

			// "root" is left out of the new publication, so its link breaks
			JsonNode job = models.publish(PerseusModels.update(this.owner.projectId(), hash, modelId, "broken", PerseusModels.thing("other", "Other")));
			assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("WARNING");
			// The warning is appended as a new line after the message the plain publication
			// produced.
			assertThat(job.at("/result/message").asText().lines()).containsExactly(first.at("/result/message").asText(),
					"The deletion of model object resulted in 1 broken links.");
		}
	}

	/** Each link is committed to the project's one history branch, so the four commits take turns on it. */
	@Test
	void linksCreatedAtOnceOnTheModelsOfAProjectAreAllCommitted() throws Exception {
		try (OslcServer friend = OslcServer.start(0)) {
			this.linkedModel(friend);
			List<Callable<JsonNode>> creations = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				// The first iteration reuses the model from linkedModel, and the others publish a
				// new one; each task captures its own model and artifact.
				long modelId = i == 0 ? this.modelId : new PerseusModels(this.owner.http()).publishedModel(this.owner.projectId(), "linked" + i);
				String requirement = friend.addArtifact("reqs", "m" + i, "Requirement " + i, RM + "Requirement");
				creations.add(() -> this.changeLinks("createOslcLink", modelId, requirement, true));
			}
			// One thread per task so all four creations run at once; invokeAll returns once every
			// task has finished.
			ExecutorService callers = Executors.newFixedThreadPool(creations.size());
			for (Future<JsonNode> created : callers.invokeAll(creations)) {
				// get rethrows a failure inside a task as an ExecutionException, which fails the
				// test.
				assertThat(created.get().path("createdLinkIds")).as(created.get().toString()).hasSize(1);
			}
			callers.shutdown();
		}
	}
}
