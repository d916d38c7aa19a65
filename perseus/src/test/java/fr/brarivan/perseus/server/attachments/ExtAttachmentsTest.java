package fr.brarivan.perseus.server.attachments;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;

import java.time.Clock;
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
 * Job: the attachments of a model's diagrams that failed to reach their friend server (and the failed links of those
 * that did) are listed on the model, retried and deleted.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ExtAttachmentsTest {

	private static final String UNSYNCHRONIZED = "unsynchronizedAttachments { id objectId objectLabel objectTypeName synced syncErrorMessage }"
			+ " unsynchronizedAttachmentArtifacts { id remoteUrl remoteTitle syncStatus attachment { id } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IExtAttachmentRepository attachments;

	@Test
	void unsynchronizedAttachmentsAreListedRetriedAndDeleted() throws Exception {
		IAccountSearchService accounts = this.context.getBean(IAccountSearchService.class);
		OcpTests.signIn(accounts, "admin", "Server Admin");
		String owner = OcpTests.newAccount(this.context, "Administrator");
		OcpTests.signIn(accounts, owner);
		String projectId = OcpTests.newProject(this.context, owner).getId();
		PerseusHttp http = new PerseusHttp(this.port, owner, OcpTests.PASSWORD);
		PerseusModels models = new PerseusModels(http);
		long modelId = models.publishedModel(projectId, "attached");

		String association = "https://friend.invalid/oslc/service/1";
		ExtAttachment failed = this.attachments.save(attachment(projectId, modelId, "root", association).syncErrorMessage("upload refused").build(UUID::randomUUID, Clock.systemUTC()));
		ExtAttachment synced = attachment(projectId, modelId, "part", association).remoteId("42").isSynced(true).build(UUID::randomUUID, Clock.systemUTC());
		ExtAttachmentArtifact failedLink = ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl("https://friend.invalid/item/7").syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "link refused").build();
		synced.getLinkedArtifacts().add(failedLink);
		synced.getLinkedArtifacts().add(ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl("https://friend.invalid/item/8").build());
		this.attachments.save(synced);
		SecurityContextHolder.clearContext();

		JsonNode model = model(http, projectId, modelId);
		assertThat(model.at("/unsynchronizedAttachments")).hasSize(1);
		assertThat(model.at("/unsynchronizedAttachments/0/id").asText()).isEqualTo(failed.getId().toString());
		assertThat(model.at("/unsynchronizedAttachments/0/objectLabel").asText()).isEqualTo("Root");
		assertThat(model.at("/unsynchronizedAttachments/0/objectTypeName").asText()).isEqualTo("Thing");
		assertThat(model.at("/unsynchronizedAttachments/0/syncErrorMessage").asText()).isEqualTo("upload refused");
		assertThat(model.at("/unsynchronizedAttachmentArtifacts")).hasSize(1);
		assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/id").asText()).isEqualTo(failedLink.getId().toString());
		assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/remoteTitle").asText()).isEqualTo("https://friend.invalid/item/7");
		assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/syncStatus").asInt()).isEqualTo(1);
		assertThat(model.at("/unsynchronizedAttachmentArtifacts/0/attachment/id").asText()).isEqualTo(synced.getId().toString());

		Map<String, Object> ids = Map.of("editingContextId", projectId, "modelId", modelId, "attachmentIds", List.of(failed.getId().toString()),
				"attachmentArtifactIds", List.of(failedLink.getId().toString()));
		JsonNode retried = models.mutation("retryUnsynchronizedAttachments", "RetryUnsynchronizedAttachmentsSuccessPayload { id }", ids);
		assertThat(retried.path("message").asText()).contains("Cannot find an attachment synchronizer", association);

		JsonNode deleted = models.mutation("deleteExtAttachments", "DeleteExtAttachmentsSuccessPayload { id }", ids);
		assertThat(deleted.path("__typename").asText()).as(deleted.toString()).isEqualTo("DeleteExtAttachmentsSuccessPayload");
		model = model(http, projectId, modelId);
		assertThat(model.at("/unsynchronizedAttachments")).isEmpty();
		assertThat(model.at("/unsynchronizedAttachmentArtifacts")).isEmpty();
		assertThat(this.attachments.findById(failed.getId())).isEmpty();
		assertThat(this.attachments.findById(synced.getId()).orElseThrow().getLinkedArtifacts()).extracting(ExtAttachmentArtifact::getRemoteUrl).containsExactly("https://friend.invalid/item/8");
		assertThat(models.mutation("deleteExtAttachments", "DeleteExtAttachmentsSuccessPayload { id }", ids).path("message").asText())
				.contains(failed.getId().toString(), failedLink.getId().toString());
	}

	private static ExtAttachment.Builder attachment(String projectId, long modelId, String objectId, String association) {
		return ExtAttachment.newExtAttachment().project(AggregateReference.to(projectId)).associationUri(association).modelId(modelId).objectId(objectId).hash(UUID.randomUUID().toString());
	}

	private static JsonNode model(PerseusHttp http, String projectId, long modelId) throws Exception {
		JsonNode json = http.graphql("query m($projectId: ID!, $modelId: Int) { viewer { project(projectId: $projectId) { model(modelId: $modelId) { " + UNSYNCHRONIZED + " } } } }",
				Map.of("projectId", projectId, "modelId", modelId));
		JsonNode model = json.at("/data/viewer/project/model");
		assertThat(model.isObject()).as(json.toString()).isTrue();
		return model;
	}
}
