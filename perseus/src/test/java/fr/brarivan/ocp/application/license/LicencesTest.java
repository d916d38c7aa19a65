/*
 * Drives licence administration end to end through the running server's GraphQL endpoint, as one
 * administrator client. It first tries a registration that is refused, then creates licences
 * directly through the application context and walks one token through assignment, revocation and
 * transfer before deleting a licence. The helpers typename, license and entry all send through the
 * admin field, so the test must set it before calling any of them. Each step reads the state the
 * earlier steps left behind, so the order of the assertions matters.
 */
package fr.brarivan.ocp.application.license;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static fr.brarivan.ocp.OcpTests.newLicense;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Licences and tokens. Registering takes a licence key, and the one given here is refused by the check; the
 * licences behind it are put in the database by the test: they are listed, their tokens assigned, revoked and
 * transferred to another licence, and a licence is deleted.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class LicencesTest {

	/**
	 * Selection passed to mutate for transferTokens, so the answer lists usernames both for
	 * accounts that moved and for accounts left behind.
	 */
	private static final String TRANSFER = "... on TransferTokensSuccessPayload { transferred { account { username } } notTransferred { account { username } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	/**
	 * Administrator client, set as the first step of the test; every helper sends its request
	 * through it.
	 */
	private PerseusHttp admin;

	@Test
	void registersListsAssignsRevokesTransfersAndDeletes() throws Exception {
		this.admin = new PerseusHttp(this.port, newAdmin(this.context), PASSWORD);
		// The refused key comes back as an ErrorPayload inside the response rather than as a
		// thrown error, so comparing the payload type is enough.
		assertThat(this.typename("registerLicense", Map.of("id", UUID.randomUUID(), "title", "Refused", "description", "a key the check refuses", "content", "not-a-licence-key")))
				.isEqualTo("ErrorPayload");

		signIn(this.accountSearchService, "admin", "Server Admin");
		String username = newAccount(this.context, null);
		// Clearing the context after the account is created keeps the server admin's sign-in out
		// of the licence creation and the HTTP steps that follow.
		SecurityContextHolder.clearContext();
		License source = newLicense(this.context, "Contributor", 2);
		License target = newLicense(this.context, "Contributor", 2);
		// With the limit at 10000, both new licences fall on page 0 even when the database holds
		// others, and contains lets those other licences pass.
		assertThat(query(this.admin, "{ viewer { asAdmin { licenses(page: 0, limit: 10000) { edges { node { id } } } } } }", Map.of()).at("/viewer/asAdmin/licenses/edges").findValuesAsText("id"))
				.contains(source.getId().toString(), target.getId().toString());
		// The id of the source licence's single token entry is the tokenId sent to assignToken and
		// revokeToken.
		String tokenId = this.entry(source).get("id").asText();

		assertThat(this.typename("assignToken", Map.of("id", UUID.randomUUID(), "tokenId", tokenId, "username", username))).isEqualTo("SuccessPayload");
		assertThat(this.entry(source).get("assignedTo").findValuesAsText("username")).containsExactly(username);
		// Once one account is assigned, the entry reports 1 unassigned token.
		assertThat(this.entry(source).get("unassignedTokenCount").asInt()).isEqualTo(1);
		assertThat(this.typename("revokeToken", Map.of("id", UUID.randomUUID(), "tokenId", tokenId, "username", username))).isEqualTo("SuccessPayload");
		assertThat(this.entry(source).get("assignedTo")).isEmpty();

		// The token is assigned again so the transfer has an account to move; this response is not
		// checked.
		mutate(this.admin, "assignToken", Map.of("id", UUID.randomUUID(), "tokenId", tokenId, "username", username));
		JsonNode transferred = mutate(this.admin, "transferTokens", Map.of("id", UUID.randomUUID(), "sourceLicenseId", source.getId(), "targetLicenseId", target.getId(), "removeReplacedTokens", true), TRANSFER);
		assertThat(transferred.get("transferred").findValuesAsText("username")).containsExactly(username);
		assertThat(this.entry(target).get("assignedTo").findValuesAsText("username")).containsExactly(username);
		assertThat(this.entry(source).get("assignedTo")).isEmpty();

		// a licence without tokens for the role takes nothing, and the account keeps its token
		License viewerOnly = newLicense(this.context, "Viewer", 2);
		JsonNode refused = mutate(this.admin, "transferTokens", Map.of("id", UUID.randomUUID(), "sourceLicenseId", target.getId(), "targetLicenseId", viewerOnly.getId(), "removeReplacedTokens", true), TRANSFER);
		assertThat(refused.get("transferred")).isEmpty();
		assertThat(refused.get("notTransferred").findValuesAsText("username")).containsExactly(username);
		// The target entry is read back as well as the payload, so a transfer that reported the
		// refusal but still dropped the account would fail here.
		assertThat(this.entry(target).get("assignedTo").findValuesAsText("username")).containsExactly(username);

		assertThat(this.typename("deleteLicense", Map.of("id", UUID.randomUUID(), "licenseId", source.getId()))).isEqualTo("SuccessPayload");
		// A deleted licence comes back as a JSON null, and isNull is true for it; a missing path
		// returned by at() would give false instead.
		assertThat(this.license(source).isNull()).isTrue();
	}

	private String typename(String field, Map<String, Object> input) throws Exception {
		return mutate(this.admin, field, input).get("__typename").asText();
	}

	private JsonNode license(License license) throws Exception {
		return query(this.admin, "query($licenseId: String) { viewer { asAdmin { license(licenseId: $licenseId) { tokenEntries { id unassignedTokenCount assignedTo { username } } } } } }",
				Map.of("licenseId", license.getId().toString())).at("/viewer/asAdmin/license");
	}

	/**
	 * Fails the test unless the licence shows exactly one token entry, so every caller can rely on
	 * a single entry at index 0.
	 */
	private JsonNode entry(License license) throws Exception {
		JsonNode entries = this.license(license).get("tokenEntries");
		assertThat(entries).hasSize(1);
		return entries.get(0);
	}
}
