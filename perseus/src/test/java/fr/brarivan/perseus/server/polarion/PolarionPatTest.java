/*
 * Checks over GraphQL that a user without a role is asked for a personal access token by a friend
 * server, can register one, and is no longer asked afterwards. A server administrator registers
 * the OAuth friend against a stub server and deletes it at the end; registering against an unknown
 * friend key must fail with an error payload.
 */
package fr.brarivan.perseus.server.polarion;

import static fr.brarivan.perseus.server.oauth.FriendTests.friend;
import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.friends.stub.PolarionServer;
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
 * Job: a user checks whether a Polarion friend holds a personal access token of theirs and registers one.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class PolarionPatTest {

	/**
	 * Selection for the friend query; checkPAT answers the friend's descriptor while a token is
	 * missing and null once one is held.
	 */
	private static final String CHECK = "checkPAT { hostName friendDescriptor { key } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void patIsAskedForThenRegistered() throws Exception {
		PerseusHttp admin = FriendTests.newServerAdmin(this.context, this.port);
		// A null role makes a plain user, not an administrator.
		PerseusHttp user = FriendTests.newUser(this.context, this.port, null);
		try (PolarionServer polarion = PolarionServer.start(0)) {
			String key = mutation(admin, "createOAuthFriend", "CreateOAuthFriendInput", Map.of("name", "Polarion", "secret", "s3cret",
					"rootServicesURI", polarion.rootServicesUrl(), "trusted", false), "... on CreateFriendSuccessPayload { key }").path("key").asText();

			// Before any registration, the check names this friend's key.
			assertThat(friend(user, key, CHECK).at("/checkPAT/friendDescriptor/key").asText()).isEqualTo(key);
			// The empty fragment selects nothing beyond what the helper answers, since only the
			// type name is checked.
			assertThat(mutation(user, "registerFriendPAT", "UserFriendPATInput", Map.of("friendKey", "no-such-friend", "token", "pat-1"), "").path("__typename").asText())
					.isEqualTo("ErrorPayload");
			assertThat(mutation(user, "registerFriendPAT", "UserFriendPATInput", Map.of("friendKey", key, "token", "pat-1"),
					"... on RegisterFriendPATSuccessPayload { friendKey }").path("friendKey").asText()).isEqualTo(key);
			// Once the token is registered, the check answers null.
			assertThat(friend(user, key, CHECK).path("checkPAT").isNull()).isTrue();

			// The friend is deleted while the stub is still running.
			mutation(admin, "deleteOAuthFriend", "DeleteOAuthFriendInput", Map.of("key", key), "");
		}
	}
}
