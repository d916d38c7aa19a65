/*
 * Starts a JDK HttpServer on loopback as the webhook receiver, then, as the owner of a new
 * project, registers it through GraphQL, changes the project's visibility and waits for the
 * delivered body. The handler pushes each request body onto a blocking queue that the test thread
 * polls with a timeout, so a delivery made on another thread is awaited. stop clears the security
 * context and shuts the receiver down after the test.
 */
package fr.brarivan.ocp.application.webhooks;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * The owner of a project registers a webhook served on loopback, lists it, receives the message of a change of
 * the project (its visibility) and deletes it.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class WebhooksTest {

	/**
	 * Query shared by the listing checks; it reads the project's webhooks with their ids and URLs.
	 */
	private static final String WEBHOOKS = "query($projectId: ID!) { viewer { project(projectId: $projectId) { webhooks { id url } } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	/**
	 * Kept in a field so stop can shut the server down even when the test fails; it stays null if
	 * the test ends before the assignment.
	 */
	private HttpServer server;

	@AfterEach
	void stop() {
		SecurityContextHolder.clearContext();
		if (this.server != null) {
			// A delay of 0 stops the receiver without waiting for open exchanges.
			this.server.stop(0);
		}
	}

	@Test
	void createsListsDeliversAndDeletesAWebhook() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port and a backlog of 0 takes the system default;
		// the chosen port is read back to build the URL.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/hook", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 204 with a length of -1 sends no body, and close ends the exchange.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		this.server.start();
		String url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/hook";

		signIn(this.accountSearchService, "admin", "Server Admin");
		String owner = newAccount(this.context, "Administrator");
		signIn(this.accountSearchService, owner);
		Project project = newProject(this.context, owner);
		SecurityContextHolder.clearContext();
		PerseusHttp http = new PerseusHttp(this.port, owner, PASSWORD);
		Map<String, Object> projectId = Map.of("projectId", project.getId());

		assertThat(mutate(http, "createWebhook", Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "name", "ci", "url", url)).get("__typename").asText())
				.isEqualTo("CreateWebhookSuccessPayload");
		JsonNode registered = query(http, WEBHOOKS, projectId).at("/viewer/project/webhooks");
		assertThat(registered.findValuesAsText("url")).containsExactly(url);

		mutate(http, "editProjectVisibility", Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "isPrivate", false));
		// poll waits up to 10 seconds and returns null on timeout, which isNotNull turns into a
		// failure instead of a hang.
		String message = received.poll(10, TimeUnit.SECONDS);
		assertThat(message).isNotNull().contains("\"type\":\"ProjectVisibilityUpdatedMessage\"", "\"isPrivate\":false");

		// The webhook is deleted by the id of the first listed entry, the only one registered.
		assertThat(mutate(http, "deleteWebhook", Map.of("id", UUID.randomUUID(), "webhookId", registered.at("/0/id").asText())).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(query(http, WEBHOOKS, projectId).at("/viewer/project/webhooks")).isEmpty();
	}
}
