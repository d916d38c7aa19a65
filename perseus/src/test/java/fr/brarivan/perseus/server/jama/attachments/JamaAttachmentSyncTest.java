package fr.brarivan.perseus.server.jama.attachments;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.friends.stub.JamaServer;
import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.infra.configuration.JamaClientFactory;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.FriendAttachmentSupportService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.eclipse.sirius.components.events.ICause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Job: the diagram image of a model is kept as an attachment of the Jama project of the items the diagram links to,
 * attached to those items. Built without the server's context: the bearer token the user's API key gives is put on
 * the client builder.
 */
class JamaAttachmentSyncTest {

	private final ICause cause = UUID::randomUUID;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	private static IAttachmentData image(String title, byte[] data) {
		ImageDTO image = new ImageDTO();
		image.setHash(UUID.randomUUID().toString());
		image.setMimeType("image/png");
		image.setData(data);
		return IAttachmentData.adapt(image, title);
	}

	private static String bearerToken(JamaServer jama, String clientId, String secret) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(jama.baseUrl() + "/rest/oauth/token"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build();
		return new ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).path("access_token").asText();
	}

	@Test
	void diagramImageIsAttachedToTheLinkedItemAndFollowsItsUpdates() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", null, List.of()));
		try (JamaServer jama = JamaServer.start(0)) {
			jama.addApiClient("alice", "client-1", "secret-1");
			int project = jama.addProject("PRJ", "Jama project", false);
			int item = jama.addItem(project, jama.addItemType("REQ", "Requirement", jama.baseUrl() + "/img/req.png"), "Requirement 1");
			String itemUrl = JamaUriUtils.createItemURL(jama.baseUrl(), project, item);
			OAuthFriend friend = OAuthFriend.newOAuthFriend().key("jama").name("Jama").secret("").type("JAMA")
					.rootServicesUri(jama.restUrl()).build(this.cause, Clock.systemUTC());
			IOAuthFriendService friends = mock(IOAuthFriendService.class);
			when(friends.findOAuthFriendForResource(anyString())).thenReturn(Optional.of(friend));
			var clients = new JamaClientFactory(HttpClientBuilder.create().setDefaultHeaders(
					List.of(new BasicHeader("Authorization", "Bearer " + bearerToken(jama, "client-1", "secret-1")))), new ObjectMapper());
			var supports = new FriendAttachmentSupportService(List.of(new JamaFriendAttachmentSupportFactory(
					new JamaAttachmentClient(friends, null, null, null, null, clients), Clock.systemUTC(), friends)));

			String associationUri = supports.findAttachmentSupportFromArtifactUrl("perseus-project", itemUrl).orElseThrow().getAssociationURL(itemUrl);
			assertThat(associationUri).isEqualTo(JamaUriUtils.createServiceProviderURL(jama.baseUrl(), project));
			IExtAttachmentSynchronizer synchronizer = supports.findAttachmentSupportFromAssociationUri("perseus-project", associationUri)
					.orElseThrow().newSynchronizer(URI.create(associationUri));

			ExtAttachment attachment = synchronizer.createAttachment(new BasicModelObjectID("perseus-project", 7L, "descriptor-1"),
					image("Diagram 1", new byte[] { 1, 2, 3 }), this.cause);
			assertThat(attachment.isSynced()).isTrue();
			int remoteId = Integer.parseInt(attachment.getRemoteId());
			assertThat(jama.attachment(remoteId)).hasValueSatisfying(a -> {
				assertThat(a.project()).isEqualTo(project);
				assertThat(a.name()).isEqualTo("Diagram 1");
				assertThat(a.data()).containsExactly(1, 2, 3);
			});

			synchronizer.updateAttachmentLinks(attachment, Set.of(itemUrl), Set.of(), this.cause);
			assertThat(jama.itemAttachments(item)).containsExactly(remoteId);

			synchronizer.updateAttachmentData(attachment, image("Diagram 1", new byte[] { 4, 5 }), this.cause);
			assertThat(attachment.isSynced()).isTrue();
			assertThat(jama.attachment(remoteId).orElseThrow().data()).containsExactly(4, 5);

			synchronizer.updateAttachmentLinks(attachment, Set.of(), attachment.getLinkedArtifacts(), this.cause);
			assertThat(jama.itemAttachments(item)).isEmpty();
			assertThat(attachment.getLinkedArtifacts()).isEmpty();
		}
	}
}
