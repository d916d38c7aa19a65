/*
 * Drives account administration end to end through the server's GraphQL endpoint on a random port,
 * signed in over HTTP as a fresh administrator made before each test. One test walks a single
 * account through creation, disabling, enabling, password reset and lookup, then checks what a
 * plain account is refused. The other creates three accounts under one prefix and pages forward
 * and back through them. Both read results as JSON through the shared query and mutate helpers,
 * and a mutation's payload __typename tells success from error.
 */
package fr.brarivan.ocp.application.account;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * The server administrator creates an account, disables and enables it, resets its password and finds it among
 * the accounts; other accounts get no admin view and may not create accounts.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class AccountsTest {

	/**
	 * Connection query over the accounts with cursor paging in both directions. The name filter
	 * keeps results to the accounts a test made, and the paging test needs it to match every
	 * username that begins with its prefix.
	 */
	private static final String ACCOUNTS = "query($first: Int, $last: Int, $after: String, $before: String, $name: String) { viewer { accounts(first: $first, last: $last, after: $after, before: $before, filter: { name: $name }) "
			+ "{ edges { node { username } } pageInfo { hasNextPage hasPreviousPage startCursor endCursor } } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	private PerseusHttp admin;

	/**
	 * Runs before each test, so each test has its own administrator and no test depends on
	 * another's logins.
	 */
	@BeforeEach
	void admin() {
		this.admin = new PerseusHttp(this.port, newAdmin(this.context), PASSWORD);
	}

	@Test
	void createsDisablesResetsAndFindsAnAccount() throws Exception {
		assertThat(query(this.admin, "{ viewer { asAdmin { __typename } } }", Map.of()).at("/viewer/asAdmin/__typename").asText()).isEqualTo("Admin");
		String username = unique("acc");

		assertThat(this.createAccount(this.admin, username, "First-Passw0rd", "First-Passw0rd").get("__typename").asText()).isEqualTo("SuccessPayload");
		// A confirmation that differs from the password is answered with an ErrorPayload rather
		// than a thrown error.
		assertThat(this.createAccount(this.admin, unique("acc"), "a-Passw0rd", "another").get("__typename").asText()).isEqualTo("ErrorPayload");

		// Each mutation carries its own random id. The disabled state is read back through
		// account() before enabling again, so both states are seen.
		assertThat(mutate(this.admin, "editAccountEnablement", Map.of("id", UUID.randomUUID(), "username", username, "enabled", false)).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.account(username).get("enabled").asBoolean()).isFalse();
		assertThat(mutate(this.admin, "editAccountEnablement", Map.of("id", UUID.randomUUID(), "username", username, "enabled", true)).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.account(username).get("enabled").asBoolean()).isTrue();

		assertThat(mutate(this.admin, "resetAccountPassword", Map.of("id", UUID.randomUUID(), "username", username, "password", "Second-Passw0rd", "passwordConfirmation", "Second-Passw0rd"))
				.get("__typename").asText()).isEqualTo("SuccessPayload");
		// Signing in with the reset password gets 200 while the first password now gets 401, which
		// shows that the reset replaced it.
		assertThat(new PerseusHttp(this.port, username, "Second-Passw0rd").post("{ viewer { name } }", Map.of()).statusCode()).isEqualTo(200);
		assertThat(new PerseusHttp(this.port, username, "First-Passw0rd").post("{ viewer { name } }", Map.of()).statusCode()).isEqualTo(401);

		// Filtering by the full, unique username must give exactly that one account within the
		// first five.
		assertThat(query(this.admin, ACCOUNTS, Map.of("first", 5, "name", username)).at("/viewer/accounts/edges").findValuesAsText("username")).containsExactly(username);

		PerseusHttp account = new PerseusHttp(this.port, username, "Second-Passw0rd");
		assertThat(query(account, "{ viewer { asAdmin { __typename } } }", Map.of()).at("/viewer/asAdmin").isNull()).isTrue();
		// Account creation by a non-admin does not come back as an ErrorPayload: the helper
		// throws, and its message carries FORBIDDEN.
		assertThatThrownBy(() -> this.createAccount(account, unique("acc"), "x-Passw0rd", "x-Passw0rd")).hasMessageContaining("FORBIDDEN");
	}

	@Test
	void pagesThroughTheAccountsByUsername() throws Exception {
		// Three names share one unique prefix and sort as a, b, c, so the filtered list has a
		// known order: with first 2 the pages are [a, b] then [c].
		String prefix = unique("page");
		for (String suffix : List.of("a", "b", "c")) {
			this.createAccount(this.admin, prefix + suffix, "Page-Passw0rd", "Page-Passw0rd");
		}

		JsonNode first = query(this.admin, ACCOUNTS, Map.of("first", 2, "name", prefix)).at("/viewer/accounts");
		assertThat(first.get("edges").findValuesAsText("username")).containsExactly(prefix + "a", prefix + "b");
		assertThat(first.at("/pageInfo/hasNextPage").asBoolean()).isTrue();
		assertThat(first.at("/pageInfo/hasPreviousPage").asBoolean()).isFalse();

		// Paging forward after the first page's end cursor (b) leaves only c, with nothing after
		// it and a page before it.
		JsonNode second = query(this.admin, ACCOUNTS, Map.of("first", 2, "after", first.at("/pageInfo/endCursor").asText(), "name", prefix)).at("/viewer/accounts");
		assertThat(second.get("edges").findValuesAsText("username")).containsExactly(prefix + "c");
		assertThat(second.at("/pageInfo/hasNextPage").asBoolean()).isFalse();
		assertThat(second.at("/pageInfo/hasPreviousPage").asBoolean()).isTrue();

		// Paging backward with last 2 before the second page's start cursor (c) gives a and b
		// again, and nothing lies before a.
		JsonNode back = query(this.admin, ACCOUNTS, Map.of("last", 2, "before", second.at("/pageInfo/startCursor").asText(), "name", prefix)).at("/viewer/accounts");
		assertThat(back.get("edges").findValuesAsText("username")).containsExactly(prefix + "a", prefix + "b");
		assertThat(back.at("/pageInfo/hasPreviousPage").asBoolean()).isFalse();
	}

	/**
	 * Sends createAccount with a fresh mutation id and returns its payload, so callers read
	 * __typename for success or error.
	 */
	private JsonNode createAccount(PerseusHttp http, String username, String password, String passwordConfirmation) throws Exception {
		return mutate(http, "createAccount", Map.of("id", UUID.randomUUID(), "username", username, "password", password, "passwordConfirmation", passwordConfirmation));
	}

	/**
	 * Reads one account by username, always as the test's administrator, and returns its node with
	 * username and enabled.
	 */
	private JsonNode account(String username) throws Exception {
		return query(this.admin, "query($username: String) { viewer { account(username: $username) { username enabled } } }", Map.of("username", username)).at("/viewer/account");
	}
}
