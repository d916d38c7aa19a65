/*
 * A single test builds its state in three ways: through server data fetchers called in-process
 * under a signed-in security context, over HTTP as the account, and by saving ExtAttachment
 * records straight into the repository. Listing, retry and deletion are then driven through
 * GraphQL as that account. The helpers at the end build an attachment with its common fields, the
 * id input shared by the retry and delete mutations, and the model's two unsynchronized lists.
 */
package fr.brarivan.perseus.server.attachments;

import static fr.brarivan.ocp.OcpTests.input;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.friends.stub.JamaServer;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.app.controllers.mutation.MutationRegisterFriendApiKeyDataFetcher;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateFriendDataFetcher;

import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: the attachments of a model's diagrams that failed to reach their friend server (Jama here), and the failed
 * links of those that did, are listed on the model, retried and deleted.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ExtAttachmentsTest {

	/**
	 * Selection of the model's two lists: each failed attachment, and each failed link with the id
	 * of the attachment it belongs to.
	 */
	private static final String UNSYNCHRONIZED = "unsynchronizedAttachments { id objectId objectLabel objectTypeName synced syncErrorMessage }"
			+ " unsynchronizedAttachmentArtifacts { id remoteUrl remoteTitle syncStatus attachment { id } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * Saved to directly, so records can be put in any sync state without a friend server producing
	 * it.
	 */
	@Autowired
	private IExtAttachmentRepository attachments;

	@Test
	void unsynchronizedAttachmentsAreListedRetriedAndDeleted() throws Exception {
		try (JamaServer jama = JamaServer.start(0)) {
			jama.addApiClient("alice", "client-1", "secret-1");
			int jamaProject = jama.addProject("PRJ", "Jama project", false);
			int item = jama.addItem(jamaProject, jama.addItemType("REQ", "Requirement", jama.baseUrl() + "/img/req.png"), "Requirement 1");
			IAccountSearchService accounts = this.context.getBean(IAccountSearchService.class);
			// The friend is created by calling its data fetcher in-process, so the admin must be
			// the one signed in on this thread.
			OcpTests.signIn(accounts, "admin", "Server Admin");
			// The result is cast to the success payload; any other payload would fail the test
			// here with a ClassCastException.
			String friend = ((CreateFriendSuccessPayload) this.context.getBean(MutationCreateFriendDataFetcher.class)
					.get(input(Map.of("id", UUID.randomUUID(), "name", "Jama", "rootCatalogURI", jama.restUrl(), "type", "JAMA")))).key();
			String owner = OcpTests.newAccount(this.context, "Administrator");
			// Signed in as the new account, so the API key below is registered for it.
			OcpTests.signIn(accounts, owner);
			this.context.getBean(MutationRegisterFriendApiKeyDataFetcher.class).get(input(Map.of("id", UUID.randomUUID(), "friendKey", friend, "key", "client-1", "secret", "secret-1")));
			String projectId = OcpTests.newProject(this.context, owner).getId();
			PerseusHttp http = new PerseusHttp(this.port, owner, OcpTests.PASSWORD);
			PerseusModels models = new PerseusModels(http);
			// The published model has a root with uid root and label Root, holding part; those
			// uids are the object ids of the records below.
			long modelId = models.publishedModel(projectId, "attached");
			// The uploaded image and both records share this hash; retrying the failed upload
			// sends the bytes 1, 2, 3 uploaded here.
			String hash = UUID.randomUUID().toString();
			Map<String, Object> image = Map.of("hash", hash, "mimeType", "image/png", "width", 1, "height", 1, "data", Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 }));
			assertThat(http.graphql("mutation m($input: PublishImageInput!) { uploadModelImage(input: $input) { __typename } }", Map.of("input",
					Map.of("id", UUID.randomUUID().toString(), "modelId", modelId, "image", image))).at("/data/uploadModelImage/__typename").asText()).isEqualTo("UploadImageSuccessPayload");

			// The failed record's association is the stub's service provider URL, so its retry
			// reaches the Jama stub.
			String association = JamaUriUtils.createServiceProviderURL(jama.baseUrl(), jamaProject);
			// Not synced and carrying an error, this is the one attachment the list must show;
			// build gives it a random id and a creation time from the clock.
			ExtAttachment failed = this.attachments.save(attachment(projectId, modelId, "root", association, hash).syncErrorMessage("upload refused").build(UUID::randomUUID, Clock.systemUTC()));
			// Synced to an unreachable host, this record stays out of the attachment list; only
			// its failed link is listed.
			ExtAttachment synced = attachment(projectId, modelId, "part", "https://friend.invalid/sp/1", hash).remoteId("42").isSynced(true).build(UUID::randomUUID, Clock.systemUTC());
			ExtAttachmentArtifact failedLink = ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl("https://friend.invalid/item/7").syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "link refused").build();
			synced.getLinkedArtifacts().add(failedLink);
			// A link without a sync error, which must stay out of the list and survive the
			// deletion below.
			synced.getLinkedArtifacts().add(ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl("https://friend.invalid/item/8").build());
			this.attachments.save(synced);
			// From here on, every step goes over HTTP as the owner only.
			SecurityContextHolder.clearContext();
			String editingContextId = http.graphql("query p($projectId: ID!) { viewer { project(projectId: $projectId) { currentEditingContext { id } } } }",
					Map.of("projectId", projectId)).at("/data/viewer/project/currentEditingContext/id").asText();

			JsonNode model = model(http, projectId, modelId);
			assertThat(model.at("/unsynchronizedAttachments")).hasSize(1);
			assertThat(model.at("/unsynchronizedAttachments/0/id").asText()).isEqualTo(failed.getId().toString());
			// Label and type name come from the published object root, not from the saved record.
			assertThat(model.at("/unsynchronizedAttachments/0/objectLabel").asText()).isEqualTo("Root");
			assertThat(model.at("/unsynchronizedAttachments/0/objectTypeName").asText()).isEqualTo("Thing");
			assertThat(model.at("/unsynchronizedAttachments/0/syncErrorMessage").asText()).isEqualTo("upload refused");
			assertThat(model.at("/unsynchronizedAttachmentArtifacts")).hasSize(1);
			assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/id").asText()).isEqualTo(failedLink.getId().toString());
			// No title was given to the link, and its URL is answered as its title.
			assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/remoteTitle").asText()).isEqualTo("https://friend.invalid/item/7");
			assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/syncStatus").asInt()).isEqualTo(1);
			assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/attachment/id").asText()).isEqualTo(synced.getId().toString());

			// the upload is retried; then a link of the uploaded attachment to the Jama item, put as failed
			JsonNode retried = models.mutation("retryUnsynchronizedAttachments", "RetryUnsynchronizedAttachmentsSuccessPayload { id }", ids(editingContextId, modelId, List.of(failed.getId()), List.of()));
			assertThat(retried.path("__typename").asText()).as(retried.toString()).isEqualTo("RetryUnsynchronizedAttachmentsSuccessPayload");
			ExtAttachment uploaded = this.attachments.findById(failed.getId()).orElseThrow();
			assertThat(uploaded.isSynced()).isTrue();
			// The remote id is the Jama attachment id, and the stub holds the uploaded bytes.
			assertThat(jama.attachment(Integer.parseInt(uploaded.getRemoteId())).orElseThrow().data()).containsExactly(1, 2, 3);
			// A failed link to the real Jama item gives the next retry a target it can reach.
			ExtAttachmentArtifact jamaLink = ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl(JamaUriUtils.createItemURL(jama.baseUrl(), jamaProject, item))
					.syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "link refused").build();
			uploaded.getLinkedArtifacts().add(jamaLink);
			this.attachments.save(uploaded);
			// Two failed links are listed now: failedLink and jamaLink.
			assertThat(model(http, projectId, modelId).at("/unsynchronizedAttachmentArtifacts")).hasSize(2);
			// Retries only jamaLink; failedLink is left failed.
			retried = models.mutation("retryUnsynchronizedAttachments", "RetryUnsynchronizedAttachmentsSuccessPayload { id }", ids(editingContextId, modelId, List.of(), List.of(jamaLink.getId())));
			assertThat(retried.path("__typename").asText()).as(retried.toString()).isEqualTo("RetryUnsynchronizedAttachmentsSuccessPayload");
			// After the retry, the Jama item carries the uploaded attachment, and no other.
			assertThat(jama.itemAttachments(item)).containsExactly(Integer.parseInt(uploaded.getRemoteId()));
			model = model(http, projectId, modelId);
			assertThat(model.at("/unsynchronizedAttachments")).isEmpty();
			// failedLink, never retried, is still listed first.
			assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/id").asText()).isEqualTo(failedLink.getId().toString());

			// The same ids are sent twice below, to delete and then to delete again.
			Map<String, Object> deletion = ids(editingContextId, modelId, List.of(failed.getId()), List.of(failedLink.getId()));
			JsonNode deleted = models.mutation("deleteExtAttachments", "DeleteExtAttachmentsSuccessPayload { id }", deletion);
			assertThat(deleted.path("__typename").asText()).as(deleted.toString()).isEqualTo("DeleteExtAttachmentsSuccessPayload");
			assertThat(model(http, projectId, modelId).at("/unsynchronizedAttachmentArtifacts")).isEmpty();
			assertThat(this.attachments.findById(failed.getId())).isEmpty();
			// failedLink is gone from synced's artifacts, and jamaLink went with the deleted
			// attachment, so only item/8 remains.
			assertThat(this.attachments.findById(synced.getId()).orElseThrow().getLinkedArtifacts()).extracting(ExtAttachmentArtifact::getRemoteUrl).containsExactly("https://friend.invalid/item/8");
			// Deleting ids that no longer exist answers a payload whose message names both of
			// them.
			assertThat(models.mutation("deleteExtAttachments", "DeleteExtAttachmentsSuccessPayload { id }", deletion).path("message").asText())
					.contains(failed.getId().toString(), failedLink.getId().toString());
		}
	}

	/**
	 * Sets the fields every saved record shares; callers add the sync state, then build it with an
	 * id supplier and a clock.
	 */
	private static ExtAttachment.Builder attachment(String projectId, long modelId, String objectId, String association, String hash) {
		return ExtAttachment.newExtAttachment().project(AggregateReference.to(projectId)).associationUri(association).modelId(modelId).objectId(objectId).hash(hash);
	}

	/**
	 * Either list may be empty; both are sent as strings of UUIDs.
	 */
	private static Map<String, Object> ids(String editingContextId, long modelId, List<UUID> attachmentIds, List<UUID> artifactIds) {
		return Map.of("editingContextId", editingContextId, "modelId", modelId, "attachmentIds", attachmentIds.stream().map(UUID::toString).toList(),
				"attachmentArtifactIds", artifactIds.stream().map(UUID::toString).toList());
	}

	private static JsonNode model(PerseusHttp http, String projectId, long modelId) throws Exception {
		JsonNode json = http.graphql("query m($projectId: ID!, $modelId: Int) { viewer { project(projectId: $projectId) { model(modelId: $modelId) { " + UNSYNCHRONIZED + " } } } }",
				Map.of("projectId", projectId, "modelId", modelId));
		JsonNode model = json.at("/data/viewer/project/model");
		// Fails with the whole response when the model comes back missing or null.
		assertThat(model.isObject()).as(json.toString()).isTrue();
		return model;
	}
}
