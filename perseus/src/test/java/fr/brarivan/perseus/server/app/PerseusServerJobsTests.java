/*
 * Runs the test context on a random port and checks over HTTP how the server signs in a user by
 * username and password and answers a viewer field. Before each test, newUser makes a fresh
 * account while signed in as the admin and then clears the security context. From then on, every
 * request authenticates only through the basic credentials its PerseusHttp client sends.
 */
package fr.brarivan.perseus.server.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.infrastructure.security.OAuth2AuthenticationPerformed;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Jobs entered through the app package's GraphQL fields, in the server's context begun behind the licence check.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class PerseusServerJobsTests {

	/**
	 * Port the context picked at random; each PerseusHttp client is built on it.
	 */
	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * Username of the account newUser makes before each test; the tests pair it with
	 * OcpTests.PASSWORD.
	 */
	private String user;

	/** An account of the database with a known password (the admin's is set only where the database has none yet). */
	@BeforeEach
	void newUser() throws Exception {
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		this.user = OcpTests.newAccount(this.context, null);
		// Cleared so the admin's sign-in does not stay on the test thread for the steps of the
		// test that follow.
		SecurityContextHolder.clearContext();
	}

	@Test
	void basicLoginAgainstTheAccountTableReadsTheCurrentAccount() throws Exception {
		// post answers the raw HttpResponse, so the status can be checked before the body is
		// parsed.
		HttpResponse<String> response = new PerseusHttp(this.port, this.user, OcpTests.PASSWORD).post("{ viewer { currentAccount { username } } }", Map.of());
		assertThat(response.statusCode()).isEqualTo(200);
		JsonNode json = new ObjectMapper().readTree(response.body());
		assertThat(json.at("/data/viewer/currentAccount/username").asText()).isEqualTo(this.user);

		// The same query with a wrong password is refused at the HTTP level with status 401, not
		// with a GraphQL error in a 200 body.
		assertThat(new PerseusHttp(this.port, this.user, "wrong-password").post("{ viewer { currentAccount { username } } }", Map.of()).statusCode()).isEqualTo(401);
	}

	/**
	 * The second account is made inside a TransactionTemplate because the test method runs no
	 * transaction of its own. Only the status is checked: 200 shows the password account was still
	 * found by its username.
	 */
	@Test
	void basicLoginWorksWhenAnotherAccountHasTheUsernameAsDisplayName() throws Exception {
		// an OAuth sign-up under the same name keeps it as display name and gets a suffixed username
		new TransactionTemplate(this.context.getBean(PlatformTransactionManager.class)).execute(status -> this.context.getBean(IAccountCreationService.class)
				.createOAuthBasedAccount(new OAuth2AuthenticationPerformed(UUID.randomUUID()), this.user, "test", UUID.randomUUID().toString()));
		assertThat(new PerseusHttp(this.port, this.user, OcpTests.PASSWORD).post("{ viewer { currentAccount { username } } }", Map.of()).statusCode()).isEqualTo(200);
	}

	@Test
	void checkIconsAnswersTheHashesNotStoredYet() throws Exception {
		// The hash is made up, so no stored icon can hold it, and it must come back as the first
		// hash not stored.
		JsonNode json = new PerseusHttp(this.port, this.user, OcpTests.PASSWORD).graphql("{ viewer { checkIcons(hashes: [\"no-such-icon-hash\"]) } }");
		assertThat(json.at("/data/viewer/checkIcons/0").asText()).isEqualTo("no-such-icon-hash");
	}

}
