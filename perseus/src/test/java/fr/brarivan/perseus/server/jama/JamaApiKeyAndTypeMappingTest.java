package fr.brarivan.perseus.server.jama;

import static fr.brarivan.perseus.server.oauth.FriendTests.input;
import static fr.brarivan.perseus.server.oauth.FriendTests.source;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.perseus.friends.stub.JamaServer;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.jama.app.controllers.AvailableJamaTypesDataFetcher;
import fr.brarivan.perseus.server.jama.app.controllers.JamaTypeMappingsDataFetcher;
import fr.brarivan.perseus.server.jama.app.controllers.mutation.MutationCreateJamaTypeMappingDataFetcher;
import fr.brarivan.perseus.server.jama.app.controllers.mutation.MutationDeleteJamaTypeMappingDataFetcher;
import fr.brarivan.perseus.server.jama.app.controllers.mutation.MutationRegisterFriendApiKeyDataFetcher;
import fr.brarivan.perseus.server.jama.app.graphql.ApiKeyUserAuthorizationPayload;
import fr.brarivan.perseus.server.jama.app.graphql.AvailableJamaTypesSuccessPayload;
import fr.brarivan.perseus.server.jama.app.graphql.CreateJamaTypeMappingSuccessPayload;
import fr.brarivan.perseus.server.jama.app.graphql.DeleteJamaTypeMappingSuccessPayload;
import fr.brarivan.perseus.server.jama.app.graphql.RegisterFriendApiKeySuccessPayload;
import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;
import fr.brarivan.perseus.server.jama.dto.JamaTypeMappingDTO;
import fr.brarivan.perseus.server.oauth.FriendTests;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationDeleteOAuthFriendDataFetcher;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a user registers a Jama API key, which the server trades for a bearer token to list the Jama item types;
 * an administrator maps a Jama type to an OSLC type and deletes the mapping.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class JamaApiKeyAndTypeMappingTest {

	private static final String REQUIREMENT = "http://open-services.net/ns/rm#Requirement";

	@Autowired
	private MutationCreateFriendDataFetcher createFriend;

	@Autowired
	private MutationDeleteOAuthFriendDataFetcher deleteFriend;

	@Autowired
	private MutationRegisterFriendApiKeyDataFetcher registerApiKey;

	@Autowired
	private AvailableJamaTypesDataFetcher availableTypes;

	@Autowired
	private MutationCreateJamaTypeMappingDataFetcher createMapping;

	@Autowired
	private JamaTypeMappingsDataFetcher mappings;

	@Autowired
	private MutationDeleteJamaTypeMappingDataFetcher deleteMapping;

	@Autowired
	private IOAuthFriendRepository friends;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void apiKeyOpensTheJamaTypesAndTypesGetMapped() throws Exception {
		FriendTests.signInAsServerAdmin();
		try (JamaServer jama = JamaServer.start(0)) {
			jama.addApiClient("alice", "client-1", "secret-1");
			int typeId = jama.addItemType("REQ", "Requirement", jama.baseUrl() + "/img/req.png");
			String key = ((CreateFriendSuccessPayload) createFriend.get(input(Map.of("id", UUID.randomUUID(), "name",
					"Jama", "rootCatalogURI", jama.restUrl(), "type", "JAMA")))).key();
			OAuthFriendDTO friend = OAuthFriendDTO.fromEntity(friends.findById(key).orElseThrow());

			// no key yet: the user is asked for one for this host
			assertThat(availableTypes.get(source(friend))).isInstanceOfSatisfying(ApiKeyUserAuthorizationPayload.class,
					challenge -> assertThat(challenge.friendDescriptor().key()).isEqualTo(key));

			assertThat(registerApiKey.get(input(Map.of("id", UUID.randomUUID(), "friendKey", key, "key", "client-1",
					"secret", "secret-1")))).isInstanceOf(RegisterFriendApiKeySuccessPayload.class);
			assertThat(availableTypes.get(source(friend))).isInstanceOfSatisfying(AvailableJamaTypesSuccessPayload.class,
					payload -> assertThat(payload.types()).extracting(JamaTypeDTO::id, JamaTypeDTO::display)
							.containsExactly(org.assertj.core.groups.Tuple.tuple(typeId, "Requirement")));

			UUID mappingId = ((CreateJamaTypeMappingSuccessPayload) createMapping.get(input(Map.of("id",
					UUID.randomUUID(), "friendUri", jama.restUrl(), "jamaTypeId", typeId, "jamaTypeLabel", "Requirement",
					"oslcTypeUri", REQUIREMENT)))).mappingId();
			assertThat(mappings.get(source(friend))).extracting(JamaTypeMappingDTO::id, JamaTypeMappingDTO::oslcTypeUri)
					.containsExactly(org.assertj.core.groups.Tuple.tuple(mappingId, REQUIREMENT));
			assertThat(deleteMapping.get(input(Map.of("id", UUID.randomUUID(), "mappingId", mappingId))))
					.isInstanceOf(DeleteJamaTypeMappingSuccessPayload.class);
			assertThat(mappings.get(source(friend))).isEmpty();

			deleteFriend.get(input(Map.of("id", UUID.randomUUID(), "key", key)));
		}
	}
}
