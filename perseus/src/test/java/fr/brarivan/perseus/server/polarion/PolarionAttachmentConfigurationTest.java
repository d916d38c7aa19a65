/*
 * Checks over GraphQL that a project administrator can set, then clear, the attachment
 * configuration of an OSLC association. A server administrator registers an OAuth friend pointing
 * at a stub server's root services, and an Administrator-role user creates a project and
 * associates it with one of the stub's service providers. The configuration is then checked in two
 * ways: in the payload the update mutation answers, and in a fresh query of the association's
 * options.
 */
package fr.brarivan.perseus.server.polarion;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.friends.stub.PolarionServer;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oauth.FriendTests;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a project administrator sets, on the project's association with a Polarion project, the work item type and
 * link type model images are attached to Polarion with, and removes it.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class PolarionAttachmentConfigurationTest {

	/**
	 * Random port of the embedded server that both HTTP callers use.
	 */
	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void attachmentConfigurationIsSetAndRemoved() throws Exception {
		// The server administrator is needed only to register the OAuth friend.
		PerseusHttp admin = FriendTests.newServerAdmin(this.context, this.port);
		PerseusHttp http = FriendTests.newUser(this.context, this.port, "Administrator");
		// Signs in as the user only for the in-process project creation; the context is cleared
		// just after.
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), http.user());
		String projectId = OcpTests.newProject(this.context, http.user()).getId();
		SecurityContextHolder.clearContext();
		// Port 0 lets the stub pick a free port; try-with-resources stops it even when an
		// assertion fails.
		try (PolarionServer polarion = PolarionServer.start(0)) {
			// The returned provider URI becomes the association's serviceProviderURI.
			String provider = polarion.addProject("P1", "Polarion project");
			String key = mutation(admin, "createOAuthFriend", "CreateOAuthFriendInput", Map.of("name", "Polarion", "secret", "s3cret",
					"rootServicesURI", polarion.rootServicesUrl(), "trusted", false), "... on CreateFriendSuccessPayload { key }").path("key").asText();
			String associationId = mutation(http, "createOslcAssociation", "CreateOslcAssociationInput", Map.of("oauthFriendKey", key, "projectId", projectId,
					"serviceProviderURI", provider, "serviceProviderTitle", "Polarion project"), "... on CreateOslcAssociationSuccessPayload { createdAssociation { uid } }")
					.at("/createdAssociation/uid").asText();

			// Both the payload and the query select the fields in the order enabled, workitemType,
			// internalLinkType, and the expected JSON string relies on that order.
			Map<String, Object> configuration = Map.of("enabled", true, "workitemType", "image", "internalLinkType", "relates_to");
			String expected = "{\"enabled\":true,\"workitemType\":\"image\",\"internalLinkType\":\"relates_to\"}";
			assertThat(update(http, associationId, configuration).path("configuration").toString()).isEqualTo(expected);
			assertThat(configuration(http, projectId, associationId)).isEqualTo(expected);
			// no configuration: the association keeps none
			assertThat(update(http, associationId, null).path("__typename").asText()).isEqualTo("UpdatePolarionAttachmentConfigurationSuccessPayload");
			// A JSON null node prints as the string "null", so the association is expected to keep
			// no configuration.
			assertThat(configuration(http, projectId, associationId)).isEqualTo("null");
		}
	}

	private static JsonNode update(PerseusHttp http, String associationId, Map<String, Object> configuration) throws Exception {
		// A HashMap is used because Map.of rejects null values, and the clearing case passes a
		// null configuration.
		Map<String, Object> input = new HashMap<>();
		input.put("oslcAssociationId", associationId);
		input.put("configuration", configuration);
		return mutation(http, "updatePolarionAttachmentConfiguration", "UpdatePolarionAttachmentConfigurationInput", input,
				"... on UpdatePolarionAttachmentConfigurationSuccessPayload { configuration { enabled workitemType internalLinkType } }");
	}

	private static String configuration(PerseusHttp http, String projectId, String associationId) throws Exception {
		// Answers the configuration node as JSON text, the same form as the expected string.
		return FriendTests.data(http, "query($p: ID!, $a: ID) { viewer { project(projectId: $p) { oslcAssociation(associationId: $a) { options { polarionAttachmentConfiguration { enabled workitemType internalLinkType } } } } } }",
				Map.of("p", projectId, "a", associationId)).at("/viewer/project/oslcAssociation/options/polarionAttachmentConfiguration").toString();
	}
}
