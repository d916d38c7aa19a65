package fr.brarivan.perseus.server.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Jobs entered through 023's GraphQL fields, in the server's context begun behind the licence check.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class PerseusServerJobsTests {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	private String user;

	/** An account of the database with a known password (the admin's is set only where the database has none yet). */
	@BeforeEach
	void newUser() throws Exception {
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		this.user = OcpTests.newAccount(this.context, null);
		SecurityContextHolder.clearContext();
	}

	private HttpResponse<String> graphql(String user, String password, String query) throws Exception {
		String body = new ObjectMapper().writeValueAsString(Map.of("query", query));
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.port + "/api/graphql"))
				.header("Content-Type", "application/json")
				.header("x-perseus-client", "true")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void basicLoginAgainstTheAccountTableReadsTheCurrentAccount() throws Exception {
		HttpResponse<String> response = this.graphql(this.user, OcpTests.PASSWORD, "{ viewer { currentAccount { username } } }");
		assertThat(response.statusCode()).isEqualTo(200);
		JsonNode json = new ObjectMapper().readTree(response.body());
		assertThat(json.at("/data/viewer/currentAccount/username").asText()).isEqualTo(this.user);

		assertThat(this.graphql(this.user, "wrong-password", "{ viewer { currentAccount { username } } }").statusCode()).isEqualTo(401);
	}

	@Test
	void checkIconsAnswersTheHashesNotStoredYet() throws Exception {
		HttpResponse<String> response = this.graphql(this.user, OcpTests.PASSWORD, "{ viewer { checkIcons(hashes: [\"no-such-icon-hash\"]) } }");
		JsonNode json = new ObjectMapper().readTree(response.body());
		assertThat(json.at("/data/viewer/checkIcons/0").asText()).isEqualTo("no-such-icon-hash");
	}

}
