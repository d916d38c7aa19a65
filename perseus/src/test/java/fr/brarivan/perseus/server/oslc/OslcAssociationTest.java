/*
 * Runs a stub OSLC server next to the Perseus server and walks one association through its life
 * over GraphQL. The first provider lookup is answered with a Basic credentials challenge. The
 * realm it returns is sent back with the stub user's login, after which the same lookup lists the
 * stub's provider. An association is then created, read through its own project but not through a
 * second project of the same owner, has its options changed, and is deleted. A new association is
 * finally removed along with its project, which is checked straight in the repository.
 */
package fr.brarivan.perseus.server.oslc;

import static fr.brarivan.perseus.server.oauth.FriendTests.mutation;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.friends.stub.OslcServer;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oslc.OslcTests.Owner;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a project administrator lists the service providers of a friend server (after giving the credentials it asks
 * for), associates the project with one of them, changes the association's options and deletes it; the project's
 * deletion deletes its associations.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OslcAssociationTest {

	/**
	 * Covers both answers the lookup can give: the provider list, or a challenge whose realm must
	 * be echoed back with the credentials.
	 */
	private static final String PROVIDERS = "... on GetServiceProvidersSuccessPayload { serviceProviders { title identifier } } ... on BasicUserAuthorizationPayload { realm }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void serviceProvidersAreListedAssociatedAndTheAssociationUpdatedAndDeleted() throws Exception {
		Owner owner = OslcTests.newOwner(this.context, this.port);
		// try-with-resources stops the stub server when the test ends, even on failure.
		try (OslcServer oslc = OslcServer.start(0)) {
			oslc.addUser("bob", "pw");
			String providerUri = oslc.addProvider("reqs", "Requirements", "http://open-services.net/ns/rm#");
			String friendKey = OslcTests.createFriend(this.context, this.port, oslc.rootServicesUrl(), "BASIC");
			Map<String, Object> lookup = Map.of("oauthFriendKey", friendKey, "rootServicesURI", oslc.rootServicesUrl());

			// No credentials are stored for this friend yet, so the first lookup yields the
			// challenge instead of providers.
			JsonNode challenge = mutation(owner.http(), "getServiceProviders", "GetServiceProvidersInput", lookup, PROVIDERS);
			assertThat(challenge.path("__typename").asText()).isEqualTo("BasicUserAuthorizationPayload");
			mutation(owner.http(), "registerFriendCredentials", "BasicCredentialsInput", Map.of("friendKey", friendKey,
					"realm", challenge.path("realm").asText(), "login", "bob", "password", "pw"), "");
			JsonNode providers = mutation(owner.http(), "getServiceProviders", "GetServiceProvidersInput", lookup, PROVIDERS);
			assertThat(providers.at("/serviceProviders/0/title").asText()).as(providers.toString()).isEqualTo("Requirements");
			assertThat(providers.at("/serviceProviders/0/identifier").asText()).isEqualTo("reqs");

			// The uid from this payload is the id used by the later read, update and delete calls.
			JsonNode created = mutation(owner.http(), "createOslcAssociation", "CreateOslcAssociationInput", Map.of("oauthFriendKey", friendKey,
					"projectId", owner.projectId(), "serviceProviderURI", providerUri, "serviceProviderTitle", "Requirements"),
					"... on CreateOslcAssociationSuccessPayload { createdAssociation { uid } }");
			String associationId = created.at("/createdAssociation/uid").asText();
			assertThat(associations(owner)).as(created.toString()).singleElement().satisfies(association -> {
				assertThat(association.path("uid").asText()).isEqualTo(associationId);
				assertThat(association.path("serviceProviderURI").asText()).isEqualTo(providerUri);
				// A new association starts with selection dialogs turned on.
				assertThat(association.at("/options/selectionDialogs").asBoolean()).isTrue();
			});

			// read through its project, but not through another project of the same owner
			assertThat(OslcTests.project(owner, "oslcAssociation(associationId: \"" + associationId + "\") { uid }").at("/oslcAssociation/uid").asText()).isEqualTo(associationId);
			// Signs the owner in on this thread so the helper creates the second project under
			// that account, then clears the security context so it does not carry over.
			OcpTests.signIn(this.context.getBean(IAccountSearchService.class), owner.username());
			String otherProjectId = OcpTests.newProject(this.context, owner.username()).getId();
			SecurityContextHolder.clearContext();
			// Asks the second project for the first project's association id; the lookup must come
			// back null.
			JsonNode foreign = owner.http().graphql("query($p: ID!, $a: ID) { viewer { project(projectId: $p) { oslcAssociation(associationId: $a) { uid } } } }",
					Map.of("p", otherProjectId, "a", associationId));
			assertThat(foreign.at("/data/viewer/project/oslcAssociation").isNull()).as(foreign.toString()).isTrue();

			assertThat(mutation(owner.http(), "updateOslcAssociationOptions", "UpdateOslcAssociationOptionsInput", Map.of("associationId", associationId,
					"creationDialogs", false, "selectionDialogs", false, "multipleCreation", true), "").path("__typename").asText())
					.isEqualTo("UpdateOslcAssociationOptionsSuccessPayload");
			// Compared as JSON text, so the key order follows the selection order in
			// associations().
			assertThat(associations(owner).get(0).path("options").toString()).isEqualTo("{\"selectionDialogs\":false,\"creationDialogs\":false,\"multipleCreation\":true}");

			// Deletion needs the project id as well as the association id.
			assertThat(mutation(owner.http(), "deleteOslcAssociation", "DeleteOslcAssociationInput", Map.of("associationId", associationId,
					"projectId", owner.projectId()), "").path("__typename").asText()).isEqualTo("DeleteOslcAssociationSuccessPayload");
			assertThat(associations(owner)).isEmpty();

			// the associations of a deleted project go with it
			mutation(owner.http(), "createOslcAssociation", "CreateOslcAssociationInput", Map.of("oauthFriendKey", friendKey, "projectId", owner.projectId(),
					"serviceProviderURI", providerUri, "serviceProviderTitle", "Requirements"), "");
			// A fresh association is created so the project's deletion has one to remove.
			assertThat(associations(owner)).hasSize(1);
			assertThat(mutation(owner.http(), "deleteProject", "DeleteProjectInput", Map.of("projectId", owner.projectId()), "").path("__typename").asText()).isEqualTo("SuccessPayload");
			// Once the project is gone, its associations cannot be read through GraphQL, so the
			// repository bean is asked directly.
			assertThat(this.context.getBean(IOslcAssociationRepository.class).getByProjectId(owner.projectId())).isEmpty();
		}
	}

	private static JsonNode associations(Owner owner) throws Exception {
		return OslcTests.project(owner, "oslcAssociations { uid serviceProviderURI options { selectionDialogs creationDialogs multipleCreation } }").path("oslcAssociations");
	}
}
