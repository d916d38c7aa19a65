package fr.brarivan.perseus.server.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.repositories.IProjectRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * The explorer tree and property form of a project's objects, and the server metrics, through their entries.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ExplorerAndMetricsTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * The password login grants the account's own role; a server admin account is made as the default accounts' initializer
	 * makes its admin (the role given at creation).
	 */
	@Test
	void serverMetricsAreForServerAdminsOnly() throws Exception {
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		String plain = OcpTests.newAccount(this.context, null);
		SecurityContextHolder.clearContext();
		String admin = OcpTests.unique("adm");
		UUID serverAdmin = this.context.getBean(IRoleSearchService.class).findByName("Server Admin").orElseThrow().getId();
		this.context.getBean(IAccountCreationService.class).createPasswordBasedAccount(UUID::randomUUID, admin, serverAdmin, OcpTests.PASSWORD, OcpTests.PASSWORD);

		HttpResponse<String> response = this.formLogin(admin).send(this.request("/api/metrics/global").GET().build(), HttpResponse.BodyHandlers.ofString());
		assertThat(response.statusCode()).isEqualTo(200);
		JsonNode metrics = new ObjectMapper().readTree(response.body());
		assertThat(metrics.get("nbActiveAccount").asLong()).isGreaterThanOrEqualTo(3);
		assertThat(metrics.get("nbProject").asLong()).isEqualTo(this.context.getBean(IProjectRepository.class).count());

		assertThat(this.formLogin(plain).send(this.request("/api/metrics/global").GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(401);
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + this.port + path));
	}

	/** A client signed in by the form login of the server's web chain (its CSRF cookie sent back as a header). */
	private HttpClient formLogin(String username) throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		client.send(this.request("/api/metrics/global").GET().build(), HttpResponse.BodyHandlers.discarding());
		String csrf = cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals("XSRF-TOKEN")).findFirst().orElseThrow().getValue();
		String form = "username=" + username + "&password=" + OcpTests.PASSWORD;
		HttpResponse<String> login = client.send(this.request("/api/login").header("Content-Type", "application/x-www-form-urlencoded").header("X-XSRF-TOKEN", csrf)
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		assertThat(login.statusCode()).isEqualTo(200);
		return client;
	}

}
