package fr.brarivan.perseus.server.oauth;

import static fr.brarivan.perseus.server.oauth.FriendTests.input;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.jama.app.controllers.mutation.MutationRegisterFriendApiKeyDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationDeleteOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.polarion.app.controllers.mutation.MutationRegisterFriendPATDataFetcher;
import fr.brarivan.perseus.server.usersettings.app.DeleteUserAuthTokenSuccessPayload;
import fr.brarivan.perseus.server.usersettings.app.controllers.UserAuthTokensDataFetcher;
import fr.brarivan.perseus.server.usersettings.app.controllers.mutation.MutationDeleteUserAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.assertj.core.groups.Tuple;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a user lists the tokens stored for them (a Jama API key, a Polarion PAT) and deletes them.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class UserAuthTokensTest {

	@Autowired
	private MutationCreateFriendDataFetcher createFriend;

	@Autowired
	private MutationDeleteOAuthFriendDataFetcher deleteFriend;

	@Autowired
	private MutationRegisterFriendApiKeyDataFetcher registerApiKey;

	@Autowired
	private MutationRegisterFriendPATDataFetcher registerPAT;

	@Autowired
	private UserAuthTokensDataFetcher userAuthTokens;

	@Autowired
	private MutationDeleteUserAuthToken deleteUserAuthToken;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void storedTokensAreListedAndDeleted() throws Exception {
		FriendTests.signInAsServerAdmin();
		String jamaHost = "jama-" + UUID.randomUUID() + ".invalid:8443";
		String polarionHost = "polarion-" + UUID.randomUUID() + ".invalid";
		String jama = friend("JAMA", "https://" + jamaHost + "/rest/v1");
		String polarion = friend("OAUTH1", "https://" + polarionHost + "/polarion/oslc/rootservices");
		registerApiKey.get(input(Map.of("id", UUID.randomUUID(), "friendKey", jama, "key", "k", "secret", "s")));
		registerPAT.get(input(Map.of("id", UUID.randomUUID(), "friendKey", polarion, "token", "t")));

		List<UserAuthToken> tokens = userAuthTokens.get(null);
		assertThat(tokens).extracting(UserAuthToken::type, UserAuthToken::title).containsExactlyInAnyOrder(
				Tuple.tuple(UserAuthTokenType.OAUTH2_API_KEY, jamaHost), Tuple.tuple(UserAuthTokenType.PAT, polarionHost));

		for (UserAuthToken token : tokens) {
			assertThat(deleteUserAuthToken.get(input(Map.of("id", UUID.randomUUID(), "tokenId", token.id(), "tokenType",
					token.type().name())))).isInstanceOf(DeleteUserAuthTokenSuccessPayload.class);
		}
		assertThat(userAuthTokens.get(null)).isEmpty();
		assertThat(deleteUserAuthToken.get(input(Map.of("id", UUID.randomUUID(), "tokenId", tokens.get(0).id(),
				"tokenType", tokens.get(0).type().name())))).isInstanceOf(ErrorPayload.class);

		deleteFriend.get(input(Map.of("id", UUID.randomUUID(), "key", jama)));
		deleteFriend.get(input(Map.of("id", UUID.randomUUID(), "key", polarion)));
	}

	private String friend(String type, String uri) throws Exception {
		return ((CreateFriendSuccessPayload) createFriend.get(input(Map.of("id", UUID.randomUUID(), "name", type,
				"rootCatalogURI", uri, "type", type)))).key();
	}
}
