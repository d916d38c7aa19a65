/*
 * Two end-to-end tests run against stub Jama and Polarion servers, each started on a free port
 * inside try-with-resources so it stops when its test ends. Each test must call diagramModel
 * first, because it fills the fields that publish, link and attachment then read: owner, models,
 * metamodelHash and modelId. The effect on the friend server is checked through the stub's query
 * methods. The local records are read straight from the ExtAttachment repository, looked up by
 * model id and by the object uid "descriptor".
 */
package fr.brarivan.perseus.server.attachments;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.perseus.friends.stub.JamaServer;
import fr.brarivan.perseus.friends.stub.PolarionServer;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.oauth.FriendTests;
import fr.brarivan.perseus.server.oslc.OslcTests;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: the diagram image of a published model is pushed to the friend server the model's representation descriptor
 * links to (Jama: an attachment of the Jama project; Polarion: a work item of the project whose association has an
 * active attachment configuration) and attached to the linked artifact; a later publication of another image updates
 * it, and deleting the link detaches it.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class DiagramAttachmentSyncTest {

	/**
	 * OSLC requirements namespace; the link type satisfies and the OSLC type Requirement of the
	 * Jama type mapping are both made by appending to it.
	 */
	private static final String RM = "http://open-services.net/ns/rm#";

	/**
	 * Port of the running server, handed to OslcTests and FriendTests so they can build HTTP
	 * clients for new accounts.
	 */
	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * Read directly to check the local attachment records that publications and link changes
	 * write.
	 */
	@Autowired
	private IExtAttachmentRepository attachments;

	/**
	 * Set by diagramModel; gives every request its HTTP client and the project the model belongs
	 * to.
	 */
	private Owner owner;

	private PerseusModels models;

	/**
	 * Hash listed for the representations metamodel, used as the mapping of prefix r in each
	 * publication; left as is if the URI is not listed.
	 */
	private String metamodelHash;

	/**
	 * The model diagramModel creates; publish writes into it and attachment looks records up by
	 * it.
	 */
	private long modelId;

	/**
	 * Registers a metamodel of the representations namespace (a descriptor holding a diagram, which is a
	 * representation) and creates an empty model of the owner's project.
	 */
	private void diagramModel() throws Exception {
		this.owner = OslcTests.newOwner(this.context, this.port);
		this.models = new PerseusModels(this.owner.http());
		// A random suffix gives each call a namespace URI not used before, under the
		// representations namespace root.
		String uri = "http://www.brarivan.fr/perseus/server/representations/" + UUID.randomUUID();
		// The mutation is sent directly, not through registerMetamodel, because this metamodel
		// differs. Diagram extends the abstract interface IRepresentation, and a
		// RepresentationDescriptor contains at most one Diagram under representation.
		JsonNode registered = this.models.mutation("registerMetamodels", "RegisterMetamodelsSuccessPayload { message }", Map.of("data", """
				{"mappings": {"r": {"nsURI": "%s"}}, "metamodels": [{"name": "Representations", "uri": "%1$s", "nsPrefix": "repr", "classifiers": {
				  "IRepresentation": {"kind": "class", "interface": true, "abstract": true},
				  "Diagram": {"kind": "class", "superClasses": ["r:IRepresentation"]},
				  "RepresentationDescriptor": {"kind": "class", "structuralFeatures": {
				    "representation": {"kind": "reference", "type": "r:Diagram", "containment": true, "lowerBound": 0, "upperBound": 1}}}}}]}
				""".formatted(uri)));
		// The payload is the assertion's description, so an error payload's message shows when
		// registration fails.
		assertThat(registered.path("__typename").asText()).as(registered.toString()).isEqualTo("RegisterMetamodelsSuccessPayload");
		// The hash is picked by matching the URI among all metamodels the viewer lists; the loop
		// does not stop at the match, but the URI is unique.
		for (JsonNode metamodel : this.owner.http().graphql("{ viewer { metamodels { uri hash } } }").at("/data/viewer/metamodels")) {
			if (metamodel.path("uri").asText().equals(uri)) {
				this.metamodelHash = metamodel.path("hash").asText();
			}
		}
		this.modelId = this.models.createModel(this.owner.projectId(), "diagrams");
	}

	/** Publishes the descriptor (uid "descriptor", that name) holding a diagram whose image has those bytes. */
	private void publish(String name, byte[] data) throws Exception {
		// The image object is left open on purpose and closed two ways below: in images after a
		// data field is added, and with a bare brace in the perseus:image link. Bytes 1, 2, 3 give
		// data "AQID". A fresh random hash gives each publication a new image, even when the name
		// stays the same.
		String image = "{\"hash\": \"%s\", \"mimeType\": \"image/png\", \"width\": 1, \"height\": 1".formatted(UUID.randomUUID());
		// Ordinary specifiers count on past the explicit %6$s: the seventh argument, the closed
		// image, fills the link. The diagram reuses the descriptor's name, which the tests expect
		// as the attachment title.
		JsonNode job = this.models.publish("""
				{"projectId": "%s", "kind": "UPDATE", "mappings": {"r": "%s"}, "commitMessage": "diagram",
				 "modelDTO": {"id": %d, "name": "diagrams", "description": "", "images": [%s, "data": "%s"}], "roots": [
				  {"uid": "descriptor", "name": "%s", "metaclass": "r:RepresentationDescriptor", "contains": {"r:RepresentationDescriptor:representation": [
				   {"uid": "diagram", "name": "%6$s", "metaclass": "r:Diagram", "links": {"perseus:image": %s}}]}}]}}
				""".formatted(this.owner.projectId(), this.metamodelHash, this.modelId, image, Base64.getEncoder().encodeToString(data), name, image + "}"));
		// The whole job is the failure description, so its result message shows when the outcome
		// is not SUCCESS.
		assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("SUCCESS");
	}

	/** Adds (createOslcLink) or deletes (deleteOslcLink) the link of the descriptor to the artifact. */
	private void link(String field, String artifactUrl) throws Exception {
		// The mutation needs the project's current editing context id, read anew on each call.
		String editingContextId = OslcTests.project(this.owner, "currentEditingContext { id }").at("/currentEditingContext/id").asText();
		// Only createOslcLink adds; any other field name builds a deletion.
		boolean add = field.equals("createOslcLink");
		// The changes carry exactly one add or exactly one delete on the descriptor, the published
		// root uid, never on the diagram. That is why one created or deleted id is expected below.
		Map<String, Object> changes = Map.of("modelId", this.modelId, "objectId", "descriptor", "objectTitle", "Diagram 1", "ignoreBacklinks", true,
				"adds", add ? List.of(Map.of("linkTypeUri", RM + "satisfies", "resourceUrl", artifactUrl, "title", "Requirement 1")) : List.of(),
				"deletes", add ? List.of() : List.of(Map.of("linkTypeUri", RM + "satisfies", "resourceUrl", artifactUrl)));
		// FriendTests.mutation takes the input type name and the selection separately, unlike
		// PerseusModels.mutation.
		JsonNode payload = mutation(this.owner.http(), field, "UpdateModelObjectOslcLinksInput", Map.of("editingContextId", editingContextId, "changes", changes),
				"... on UpdateModelObjectOslcLinksSuccessPayload { createdLinkIds deletedLinkIds }");
		assertThat(payload.path(add ? "createdLinkIds" : "deletedLinkIds")).as(payload.toString()).hasSize(1);
	}

	/**
	 * Associates the owner's project with the friend's service provider and answers the
	 * association uid, later used to delete it or to set the Polarion attachment configuration.
	 */
	private String associate(String friendKey, String serviceProvider) throws Exception {
		return mutation(this.owner.http(), "createOslcAssociation", "CreateOslcAssociationInput", Map.of("oauthFriendKey", friendKey, "projectId", this.owner.projectId(),
				"serviceProviderURI", serviceProvider, "serviceProviderTitle", "Remote project"), "... on CreateOslcAssociationSuccessPayload { createdAssociation { uid } }")
				.at("/createdAssociation/uid").asText();
	}

	/**
	 * Asserting exactly one record also shows that a republication or a link change reuses the
	 * descriptor's attachment instead of adding another.
	 */
	private ExtAttachment attachment() {
		List<ExtAttachment> found = this.attachments.findByModelObjectId(this.modelId, "descriptor");
		assertThat(found).hasSize(1);
		return found.get(0);
	}

	@Test
	void diagramImageIsAttachedToTheLinkedJamaItemAndFollowsItsUpdates() throws Exception {
		this.diagramModel();
		try (JamaServer jama = JamaServer.start(0)) {
			// The client id and secret must match the key the owner registers through
			// registerFriendApiKey below.
			jama.addApiClient("owner", "client-1", "secret-1");
			int project = jama.addProject("PRJ", "Jama project", false);
			int type = jama.addItemType("REQ", "Requirement", jama.baseUrl() + "/img/req.png");
			int item = jama.addItem(project, type, "Requirement 1");
			// The link target is the item URL built the way the server builds Jama item URLs.
			String itemUrl = JamaUriUtils.createItemURL(jama.baseUrl(), project, item);
			String friendKey = OslcTests.createFriend(this.context, this.port, jama.restUrl(), "JAMA");
			// Maps the Jama type to the OSLC Requirement type; it is sent by a server admin, and
			// its payload is not read.
			mutation(FriendTests.newServerAdmin(this.context, this.port), "createJamaTypeMapping", "CreateJamaTypeMappingInput", Map.of("friendUri", jama.restUrl(),
					"jamaTypeId", type, "jamaTypeLabel", "Requirement", "oslcTypeUri", RM + "Requirement"), "");
			mutation(this.owner.http(), "registerFriendApiKey", "UserFriendApiKeyInput", Map.of("friendKey", friendKey, "key", "client-1", "secret", "secret-1"), "");
			String associationId = this.associate(friendKey, JamaUriUtils.createServiceProviderURL(jama.baseUrl(), project));
			// Published before any link exists; the Jama item is checked only after the link is
			// made.
			this.publish("Diagram 1", new byte[] { 1, 2, 3 });

			this.link("createOslcLink", itemUrl);
			assertThat(jama.itemAttachments(item)).hasSize(1);
			// The single attachment id on the item is kept to show that later publications update
			// this same attachment.
			int remoteId = jama.itemAttachments(item).iterator().next();
			// The attachment belongs to the Jama project, is named after the descriptor and holds
			// the published bytes.
			assertThat(jama.attachment(remoteId)).hasValueSatisfying(a -> {
				assertThat(a.project()).isEqualTo(project);
				assertThat(a.name()).isEqualTo("Diagram 1");
				assertThat(a.data()).containsExactly(1, 2, 3);
			});

			// Same name, new bytes: the data is replaced in place, and the item still holds only
			// the same remote attachment.
			this.publish("Diagram 1", new byte[] { 4, 5 });
			assertThat(jama.attachment(remoteId).orElseThrow().data()).containsExactly(4, 5);
			assertThat(jama.itemAttachments(item)).containsExactly(remoteId);

			// Deleting the link detaches the image from the item and empties the local record's
			// linked artifacts, while the record itself stays.
			this.link("deleteOslcLink", itemUrl);
			assertThat(jama.itemAttachments(item)).isEmpty();
			assertThat(this.attachment().getLinkedArtifacts()).isEmpty();
			// The association is removed at the end; its payload is not checked.
			mutation(this.owner.http(), "deleteOslcAssociation", "DeleteOslcAssociationInput", Map.of("associationId", associationId, "projectId", this.owner.projectId()), "");
		}
	}

	@Test
	void diagramImageBecomesAWorkItemLinkedToTheLinkedPolarionWorkItem() throws Exception {
		this.diagramModel();
		try (PolarionServer polarion = PolarionServer.start(0)) {
			// The personal access token must match the one the owner registers through
			// registerFriendPAT below.
			polarion.addPat("owner", "pat-1");
			String serviceProvider = polarion.addProject("P1", "Polarion project");
			String requirement = polarion.addWorkItem("P1", "requirement", "Requirement 1");
			String requirementUrl = polarion.workItemUrl("P1", requirement);
			String friendKey = mutation(FriendTests.newServerAdmin(this.context, this.port), "createOAuthFriend", "CreateOAuthFriendInput", Map.of("name", OcpTests.unique("Polarion"),
					"secret", "s3cret", "rootServicesURI", polarion.rootServicesUrl(), "trusted", false), "... on CreateFriendSuccessPayload { key }").path("key").asText();
			mutation(this.owner.http(), "registerFriendPAT", "UserFriendPATInput", Map.of("friendKey", friendKey, "token", "pat-1"), "");
			String associationId = this.associate(friendKey, serviceProvider);
			// The attachment configuration names the work item type the image becomes and the link
			// type, relates_to, expected between the two work items.
			mutation(this.owner.http(), "updatePolarionAttachmentConfiguration", "UpdatePolarionAttachmentConfigurationInput", Map.of("oslcAssociationId", associationId,
					"configuration", Map.of("enabled", true, "workitemType", "image", "internalLinkType", "relates_to")), "");

			// published, the diagram's image becomes a work item of the associated project
			this.publish("Diagram 1", new byte[] { 1, 2, 3 });
			// The local record's remote id is the id of the image work item in Polarion.
			String workItem = this.attachment().getRemoteId();
			assertThat(polarion.title("P1", workItem)).contains("Diagram 1");
			assertThat(polarion.attachments("P1", workItem)).singleElement().satisfies(a -> assertThat(a.data()).containsExactly(1, 2, 3));

			// link changes are synchronized once the server knows a friend that supports attachments (a Jama server)
			OslcTests.createFriend(this.context, this.port, "http://" + OcpTests.unique("jama") + ".invalid/rest/v1", "JAMA");
			this.link("createOslcLink", requirementUrl);
			// The requirement now links to the image work item with the configured link type.
			assertThat(polarion.linkedWorkItems("P1", requirement)).containsExactly(new PolarionServer.LinkedWorkItem("relates_to", "P1", workItem));
			assertThat(this.attachment().getLinkedArtifacts()).singleElement().satisfies(a -> assertThat(a.getSyncStatus()).isEqualTo(ExtAttachmentArtifact.STATUS_OK));

			// A new name and new bytes: the work item's single attachment takes both.
			this.publish("Diagram 1 renamed", new byte[] { 4, 5 });
			assertThat(polarion.attachments("P1", workItem)).singleElement().satisfies(a -> {
				assertThat(a.title()).isEqualTo("Diagram 1 renamed");
				assertThat(a.data()).containsExactly(4, 5);
			});

			// Deleting the link removes the work item link in Polarion and the local linked
			// artifact.
			this.link("deleteOslcLink", requirementUrl);
			assertThat(polarion.linkedWorkItems("P1", requirement)).isEmpty();
			assertThat(this.attachment().getLinkedArtifacts()).isEmpty();
		}
	}
}
