/*
 * Follows a server administrator through the friend server lifecycle against a stub OSLC server.
 * Creating an OAuth 1.0a friend must register one consumer at the stub with our secret, and its
 * key becomes the friend's key. Registering the same friend again is expected to fail. A Basic
 * friend with a one-off catalog URI is then found by that URI. The OAuth friend is renamed and
 * reported with no associated projects, and both friends are deleted.
 */
package fr.brarivan.perseus.server.oauth;

import static fr.brarivan.perseus.server.oauth.FriendTests.friend;
import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.friends.stub.OslcServer;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a server administrator registers friend servers (an OAuth 1.0a friend, which asks the friend for a consumer
 * key, and a Basic one), renames, reports and deletes them.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class FriendRegistrationTest {

	private static final String KEY = "... on CreateFriendSuccessPayload { key }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void registersRenamesReportsAndDeletesFriends() throws Exception {
		PerseusHttp admin = FriendTests.newServerAdmin(this.context, this.port);
		try (OslcServer oslc = OslcServer.start(0)) {
			// This immutable input is sent twice; mutation copies it into a HashMap before adding
			// a fresh random id, so each call gets its own id.
			Map<String, Object> oauthFriend = Map.of("name", "Requirements", "secret", "s3cret", "rootServicesURI", oslc.rootServicesUrl(), "trusted", false);
			String key = mutation(admin, "createOAuthFriend", "CreateOAuthFriendInput", oauthFriend, KEY).path("key").asText();
			// the key is the one the friend gave for the consumer it registered with our secret
			assertThat(oslc.oauth().consumers()).singleElement().satisfies(consumer -> {
				assertThat(consumer.key()).isEqualTo(key);
				assertThat(consumer.secret()).isEqualTo("s3cret");
				assertThat(consumer.approved()).isFalse();
			});
			assertThat(friend(admin, key, "type").path("type").asText()).isEqualTo("OAUTH1");
			// Repeating the same name, secret and root services URI is expected to answer
			// ErrorPayload.
			assertThat(mutation(admin, "createOAuthFriend", "CreateOAuthFriendInput", oauthFriend, KEY).path("__typename").asText()).isEqualTo("ErrorPayload");

			// The random UUID keeps the catalog URI unique, so the lookup by URI below can only
			// match this friend.
			String catalogUri = oslc.baseUrl() + "/basic/" + UUID.randomUUID();
			String basicKey = FriendTests.createFriend(admin, catalogUri, "BASIC");
			// The Basic friend's rootCatalogURI is what oauthFriendByRootServicesURI matches on.
			assertThat(FriendTests.data(admin, "query($u: String) { viewer { oauthFriendByRootServicesURI(rootServicesURI: $u) { key type } } }", Map.of("u", catalogUri))
					.at("/viewer/oauthFriendByRootServicesURI").toString()).isEqualTo("{\"key\":\"%s\",\"type\":\"BASIC\"}".formatted(basicKey));

			assertThat(mutation(admin, "renameOAuthFriend", "RenameOAuthFriendInput", Map.of("key", key, "newName", "Renamed"), "").path("__typename").asText())
					.isEqualTo("RenameOAuthFriendSuccessPayload");
			assertThat(friend(admin, key, "name").path("name").asText()).isEqualTo("Renamed");
			// A friend with no associations reports an empty list of project names.
			assertThat(FriendTests.data(admin, "query($k: String) { viewer { oauthFriendConnectionReport(key: $k) { associatedProjectNames } } }", Map.of("k", key))
					.at("/viewer/oauthFriendConnectionReport/associatedProjectNames").isEmpty()).isTrue();

			for (String k : new String[] { key, basicKey }) {
				assertThat(mutation(admin, "deleteOAuthFriend", "DeleteOAuthFriendInput", Map.of("key", k), "").path("__typename").asText())
						.isEqualTo("DeleteOAuthFriendSuccessPayload");
				// friend reads at /viewer/oauthFriend, which must be an explicit JSON null once
				// the key is gone.
				assertThat(friend(admin, k, "key").isNull()).isTrue();
			}
			// A second delete of an already deleted key answers ErrorPayload rather than a GraphQL
			// error.
			assertThat(mutation(admin, "deleteOAuthFriend", "DeleteOAuthFriendInput", Map.of("key", key), "").path("__typename").asText()).isEqualTo("ErrorPayload");
		}
	}
}
