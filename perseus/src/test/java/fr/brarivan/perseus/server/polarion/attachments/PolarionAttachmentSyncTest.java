package fr.brarivan.perseus.server.polarion.attachments;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.friends.stub.PolarionServer;
import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.FriendAttachmentSupportService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionAttachmentConfigurationSearchService;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;
import fr.brarivan.perseus.server.polarion.infra.configuration.PolarionClientFactory;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;

import java.net.URI;
import java.time.Clock;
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
 * Job: the diagram image of a model is kept as a work item of a Polarion project whose association has an active
 * attachment configuration, linked to the work items the diagram links to. Built without the server's context: the
 * user's personal access token is put on the client builder, and the association's configuration is handed in.
 */
class PolarionAttachmentSyncTest {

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

	@Test
	void diagramImageBecomesALinkedWorkItemAndFollowsItsUpdates() throws Exception {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", null, List.of()));
		try (PolarionServer polarion = PolarionServer.start(0)) {
			polarion.addPat("alice", "pat-1");
			String serviceProvider = polarion.addProject("P1", "Polarion project");
			String requirement = polarion.addWorkItem("P1", "requirement", "Requirement 1");
			String requirementUrl = polarion.workItemUrl("P1", requirement);
			OAuthFriend friend = OAuthFriend.newOAuthFriend().key("polarion").name("Polarion").secret("s3cret").type("OAUTH1")
					.rootServicesUri(polarion.rootServicesUrl()).build(this.cause, Clock.systemUTC());
			IOAuthFriendService friends = mock(IOAuthFriendService.class);
			when(friends.findOAuthFriendForResource(anyString())).thenReturn(Optional.of(friend));
			IPolarionAttachmentConfigurationSearchService configurations = mock(IPolarionAttachmentConfigurationSearchService.class);
			var configuration = Optional.of(new PolarionAttachmentConfiguration(true, "image", "relates_to"));
			when(configurations.findActiveConfigurationByArtifactUrl(eq("perseus-project"), anyString())).thenReturn(configuration);
			when(configurations.findActiveConfigurationByAssociationUri("perseus-project", serviceProvider)).thenReturn(configuration);
			var clients = new PolarionClientFactory(HttpClientBuilder.create().setDefaultHeaders(List.of(new BasicHeader("Authorization", "Bearer pat-1"))), new ObjectMapper());
			var supports = new FriendAttachmentSupportService(List.of(new PolarionAttachmentSupportFactory(
					new PolarionAttachmentClient(clients, configurations), configurations, friends, Clock.systemUTC())));

			// a project without an active configuration gets no support
			assertThat(supports.findAttachmentSupportFromArtifactUrl("other-project", requirementUrl)).isEmpty();
			IFriendAttachmentSupport support = supports.findAttachmentSupportFromArtifactUrl("perseus-project", requirementUrl).orElseThrow();
			assertThat(support.getAssociationURL(requirementUrl)).isEqualTo(serviceProvider);
			IExtAttachmentSynchronizer synchronizer = supports.findAttachmentSupportFromAssociationUri("perseus-project", serviceProvider)
					.orElseThrow().newSynchronizer(URI.create(serviceProvider));

			ExtAttachment attachment = synchronizer.createAttachment(new BasicModelObjectID("perseus-project", 7L, "descriptor-1"),
					image("Diagram 1", new byte[] { 1, 2, 3 }), this.cause);
			assertThat(attachment.isSynced()).isTrue();
			String workItem = attachment.getRemoteId();
			assertThat(polarion.title("P1", workItem)).contains("Diagram 1");
			assertThat(polarion.attachments("P1", workItem)).singleElement().satisfies(a -> assertThat(a.data()).containsExactly(1, 2, 3));

			synchronizer.updateAttachmentLinks(attachment, Set.of(requirementUrl), Set.of(), this.cause);
			assertThat(polarion.linkedWorkItems("P1", requirement)).containsExactly(new PolarionServer.LinkedWorkItem("relates_to", "P1", workItem));
			assertThat(attachment.getLinkedArtifacts()).extracting(ExtAttachmentArtifact::getRemoteUrl, ExtAttachmentArtifact::getSyncStatus)
					.containsExactly(org.assertj.core.groups.Tuple.tuple(requirementUrl, ExtAttachmentArtifact.STATUS_OK));

			synchronizer.updateAttachmentData(attachment, image("Diagram 1 renamed", new byte[] { 4, 5 }), this.cause);
			assertThat(attachment.isSynced()).isTrue();
			assertThat(polarion.attachments("P1", workItem)).singleElement().satisfies(a -> {
				assertThat(a.title()).isEqualTo("Diagram 1 renamed");
				assertThat(a.data()).containsExactly(4, 5);
			});

			synchronizer.updateAttachmentLinks(attachment, Set.of(), attachment.getLinkedArtifacts(), this.cause);
			assertThat(polarion.linkedWorkItems("P1", requirement)).isEmpty();
			assertThat(attachment.getLinkedArtifacts()).isEmpty();
		}
	}
}
