/*
 * Drives the Jama API-key and type-mapping job as a server administrator over the GraphQL
 * endpoint, against a stub Jama server that lives for the try block. Listing the available types
 * first asks for an API key for the friend. Once the stub's client id and secret are registered as
 * that key, the same query lists the stub's single item type. A mapping from that type to the OSLC
 * Requirement type is then created, read back and deleted.
 */
package fr.brarivan.perseus.server.jama;

import static fr.brarivan.perseus.server.oauth.FriendTests.friend;
import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.friends.stub.JamaServer;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oauth.FriendTests;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a user registers a Jama API key, which the server trades for a bearer token to list the Jama item types;
 * an administrator maps a Jama type to an OSLC type and deletes the mapping.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class JamaApiKeyAndTypeMappingTest {

	private static final String REQUIREMENT = "http://open-services.net/ns/rm#Requirement";

	/**
	 * Covers both answers of availableJamaTypes: the payload asking for an API key, which carries
	 * the friend's key, and the success payload with the types; the test tells them apart by which
	 * JSON pointer holds a value.
	 */
	private static final String TYPES = """
			availableJamaTypes { __typename ... on ApiKeyUserAuthorizationPayload { friendDescriptor { key } } ... on AvailableJamaTypesSuccessPayload { types { id display } } }""";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void apiKeyOpensTheJamaTypesAndTypesGetMapped() throws Exception {
		PerseusHttp admin = FriendTests.newServerAdmin(this.context, this.port);
		try (JamaServer jama = JamaServer.start(0)) {
			// The same client id and secret are registered below as the API key for this friend.
			jama.addApiClient("alice", "client-1", "secret-1");
			int typeId = jama.addItemType("REQ", "Requirement", jama.baseUrl() + "/img/req.png");
			String key = FriendTests.createFriend(admin, jama.restUrl(), "JAMA");

			// no key yet: the user is asked for one for this host
			assertThat(friend(admin, key, TYPES).at("/availableJamaTypes/friendDescriptor/key").asText()).isEqualTo(key);
			assertThat(mutation(admin, "registerFriendApiKey", "UserFriendApiKeyInput", Map.of("friendKey", key, "key", "client-1", "secret", "secret-1"),
					"... on RegisterFriendApiKeySuccessPayload { friendKey }").path("friendKey").asText()).isEqualTo(key);
			// Compared as exact JSON, so the stub must list only this type, with id before
			// display; for a typeId of 7 the expected text is [{"id":7,"display":"Requirement"}].
			assertThat(friend(admin, key, TYPES).at("/availableJamaTypes/types").toString()).isEqualTo("[{\"id\":%d,\"display\":\"Requirement\"}]".formatted(typeId));

			// The mapping is keyed by the friend's REST URL and the Jama type id, not by the
			// friend key; the id it answers is used to read and delete it.
			String mappingId = mutation(admin, "createJamaTypeMapping", "CreateJamaTypeMappingInput", Map.of("friendUri", jama.restUrl(), "jamaTypeId", typeId,
					"jamaTypeLabel", "Requirement", "oslcTypeUri", REQUIREMENT), "... on CreateJamaTypeMappingSuccessPayload { mappingId }").path("mappingId").asText();
			assertThat(friend(admin, key, "jamaTypeMappings { id oslcTypeUri }").path("jamaTypeMappings").toString())
					.isEqualTo("[{\"id\":\"%s\",\"oslcTypeUri\":\"%s\"}]".formatted(mappingId, REQUIREMENT));
			// An empty selection still brings back __typename and an ErrorPayload's message, which
			// is all these checks need.
			assertThat(mutation(admin, "deleteJamaTypeMapping", "DeleteJamaTypeMappingInput", Map.of("mappingId", mappingId), "").path("__typename").asText())
					.isEqualTo("DeleteJamaTypeMappingSuccessPayload");
			// Deleting the same id again must answer an ErrorPayload, not a GraphQL error, which
			// mutation would turn into an exception.
			assertThat(mutation(admin, "deleteJamaTypeMapping", "DeleteJamaTypeMappingInput", Map.of("mappingId", mappingId), "").path("__typename").asText())
					.isEqualTo("ErrorPayload");
			assertThat(friend(admin, key, "jamaTypeMappings { id }").path("jamaTypeMappings").isEmpty()).isTrue();

			// Removes the friend registered above; its payload is not checked.
			mutation(admin, "deleteOAuthFriend", "DeleteOAuthFriendInput", Map.of("key", key), "");
		}
	}
}
