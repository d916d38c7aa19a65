/*
 * Runs against the server on a random port through GraphQL calls. A server administrator registers
 * two friend servers of different kinds. A new user stores a key and secret for the first friend
 * and a personal token for the second, and the user's token list is read back. Each listed token
 * is then deleted by its id and type, and the list must be empty afterwards. A repeat delete must
 * fail, and both friends are removed so the shared server keeps no leftovers.
 */
package fr.brarivan.perseus.server.oauth;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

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
 * Job: a user lists the tokens stored for them (a Jama API key, a Polarion PAT) and deletes them.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class UserAuthTokensTest {

	/**
	 * Selects id and type because the delete mutation needs both, and title to tie each token to
	 * its friend's host.
	 */
	private static final String TOKENS = "{ viewer { userAuthTokens { id type title } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void storedTokensAreListedAndDeleted() throws Exception {
		PerseusHttp admin = FriendTests.newServerAdmin(this.context, this.port);
		PerseusHttp user = FriendTests.newUser(this.context, this.port, null);
		// Random hosts under the reserved .invalid domain keep the titles unique across runs and
		// never resolve; the port stays part of the expected Jama title.
		String jamaHost = "jama-" + UUID.randomUUID() + ".invalid:8443";
		String polarionHost = "polarion-" + UUID.randomUUID() + ".invalid";
		String jama = FriendTests.createFriend(admin, "https://" + jamaHost + "/rest/v1", "JAMA");
		String polarion = FriendTests.createFriend(admin, "https://" + polarionHost + "/polarion/oslc/rootservices", "OAUTH1");
		mutation(user, "registerFriendApiKey", "UserFriendApiKeyInput", Map.of("friendKey", jama, "key", "k", "secret", "s"), "");
		mutation(user, "registerFriendPAT", "UserFriendPATInput", Map.of("friendKey", polarion, "token", "t"), "");

		JsonNode tokens = FriendTests.data(user, TOKENS, Map.of()).at("/viewer/userAuthTokens");
		// findValuesAsText gathers the field from every array element, so exactly two tokens must
		// be listed, one of each type.
		assertThat(tokens.findValuesAsText("type")).containsExactlyInAnyOrder("OAUTH2_API_KEY", "PAT");
		assertThat(tokens.findValuesAsText("title")).containsExactlyInAnyOrder(jamaHost, polarionHost);

		for (JsonNode token : tokens) {
			assertThat(delete(user, token).path("__typename").asText()).isEqualTo("DeleteUserAuthTokenSuccessPayload");
		}
		assertThat(FriendTests.data(user, TOKENS, Map.of()).at("/viewer/userAuthTokens").isEmpty()).isTrue();
		// tokens still holds the listing taken before the deletions, so its first entry names a
		// token that is already gone.
		assertThat(delete(user, tokens.get(0)).path("__typename").asText()).isEqualTo("ErrorPayload");

		for (String key : List.of(jama, polarion)) {
			mutation(admin, "deleteOAuthFriend", "DeleteOAuthFriendInput", Map.of("key", key), "");
		}
	}

	/**
	 * Builds the delete input from the id and type fields of one listed token.
	 */
	private static JsonNode delete(PerseusHttp user, JsonNode token) throws Exception {
		return mutation(user, "deleteUserAuthToken", "DeleteUserAuthTokenInput", Map.of("tokenId", token.path("id").asText(), "tokenType", token.path("type").asText()), "");
	}
}
