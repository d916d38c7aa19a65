package fr.brarivan.perseus.server.polarion;

import static fr.brarivan.perseus.server.oauth.FriendTests.input;
import static fr.brarivan.perseus.server.oauth.FriendTests.source;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.friends.stub.PolarionServer;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oauth.FriendTests;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationDeleteOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.polarion.app.controllers.OAuthFriendCheckPATDataFetcher;
import fr.brarivan.perseus.server.polarion.app.controllers.mutation.MutationRegisterFriendPATDataFetcher;
import fr.brarivan.perseus.server.polarion.app.graphql.PATUserAuthorizationPayload;
import fr.brarivan.perseus.server.polarion.app.graphql.RegisterFriendPATSuccessPayload;

import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a user checks whether a Polarion friend holds a personal access token of theirs and registers one.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class PolarionPatTest {

	@Autowired
	private MutationCreateOAuthFriendDataFetcher createOAuthFriend;

	@Autowired
	private MutationDeleteOAuthFriendDataFetcher deleteFriend;

	@Autowired
	private OAuthFriendCheckPATDataFetcher checkPAT;

	@Autowired
	private MutationRegisterFriendPATDataFetcher registerPAT;

	@Autowired
	private IOAuthFriendRepository friends;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void patIsAskedForThenRegistered() throws Exception {
		FriendTests.signInAsServerAdmin();
		try (PolarionServer polarion = PolarionServer.start(0)) {
			String key = ((CreateFriendSuccessPayload) createOAuthFriend.get(input(Map.of("id", UUID.randomUUID(),
					"name", "Polarion", "secret", "s3cret", "rootServicesURI", polarion.rootServicesUrl(), "trusted",
					false)))).key();
			OAuthFriendDTO friend = OAuthFriendDTO.fromEntity(friends.findById(key).orElseThrow());

			assertThat(checkPAT.get(source(friend))).isInstanceOfSatisfying(PATUserAuthorizationPayload.class,
					challenge -> assertThat(challenge.friendDescriptor().key()).isEqualTo(key));
			assertThat(registerPAT.get(input(Map.of("id", UUID.randomUUID(), "friendKey", "no-such-friend", "token",
					"pat-1")))).isInstanceOf(ErrorPayload.class);
			assertThat(registerPAT.get(input(Map.of("id", UUID.randomUUID(), "friendKey", key, "token", "pat-1"))))
					.isInstanceOf(RegisterFriendPATSuccessPayload.class);
			assertThat(checkPAT.get(source(friend))).isNull();

			deleteFriend.get(input(Map.of("id", UUID.randomUUID(), "key", key)));
		}
	}
}
