package fr.brarivan.perseus.server.oauth;

import static fr.brarivan.perseus.server.oauth.FriendTests.argument;
import static fr.brarivan.perseus.server.oauth.FriendTests.input;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.friends.stub.OslcServer;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.DeleteOAuthFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.RenameOAuthFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationDeleteOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationRenameOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.graphql.datafetchers.OAuthFriendConnectionReportDataFetcher;

import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: register friend servers (an OAuth 1.0a friend, which asks the friend for a consumer key, and a Basic one),
 * rename, report and delete them.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class FriendRegistrationTest {

	@Autowired
	private MutationCreateOAuthFriendDataFetcher createOAuthFriend;

	@Autowired
	private MutationCreateFriendDataFetcher createFriend;

	@Autowired
	private MutationRenameOAuthFriendDataFetcher renameFriend;

	@Autowired
	private MutationDeleteOAuthFriendDataFetcher deleteFriend;

	@Autowired
	private OAuthFriendConnectionReportDataFetcher connectionReport;

	@Autowired
	private IOAuthFriendRepository friends;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void registersRenamesReportsAndDeletesFriends() throws Exception {
		FriendTests.signInAsServerAdmin();
		try (OslcServer oslc = OslcServer.start(0)) {
			IPayload created = createOAuthFriend.get(input(Map.of("id", UUID.randomUUID(), "name", "Requirements",
					"secret", "s3cret", "rootServicesURI", oslc.rootServicesUrl(), "trusted", false)));
			String key = ((CreateFriendSuccessPayload) created).key();
			// the key is the one the friend gave for the consumer it registered with our secret
			assertThat(oslc.oauth().consumers()).singleElement().satisfies(consumer -> {
				assertThat(consumer.key()).isEqualTo(key);
				assertThat(consumer.secret()).isEqualTo("s3cret");
				assertThat(consumer.approved()).isFalse();
			});
			assertThat(friends.findById(key)).get().extracting(OAuthFriend::getType).isEqualTo("OAUTH1");
			assertThat(createOAuthFriend.get(input(Map.of("id", UUID.randomUUID(), "name", "Again", "secret", "x",
					"rootServicesURI", oslc.rootServicesUrl(), "trusted", false)))).isInstanceOf(ErrorPayload.class);

			String catalogUri = oslc.baseUrl() + "/basic/" + UUID.randomUUID();
			String basicKey = ((CreateFriendSuccessPayload) createFriend.get(input(Map.of("id", UUID.randomUUID(),
					"name", "Basic", "rootCatalogURI", catalogUri, "type", "BASIC")))).key();
			assertThat(friends.findByRootServicesUri(catalogUri)).get().extracting(OAuthFriend::getKey).isEqualTo(basicKey);

			assertThat(renameFriend.get(input(Map.of("id", UUID.randomUUID(), "key", key, "newName", "Renamed"))))
					.isInstanceOf(RenameOAuthFriendSuccessPayload.class);
			assertThat(friends.findById(key)).get().extracting(OAuthFriend::getName).isEqualTo("Renamed");
			assertThat(connectionReport.get(argument("key", key)).getAssociatedProjectNames()).isEmpty();

			for (String k : new String[] { key, basicKey }) {
				assertThat(deleteFriend.get(input(Map.of("id", UUID.randomUUID(), "key", k))))
						.isInstanceOf(DeleteOAuthFriendSuccessPayload.class);
				assertThat(friends.findById(k)).isEmpty();
			}
			assertThat(deleteFriend.get(input(Map.of("id", UUID.randomUUID(), "key", key)))).isInstanceOf(ErrorPayload.class);
		}
	}
}
