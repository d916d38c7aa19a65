/*
 * Sends a message to an AI conversation through the GraphQL subscription and mutation, with no
 * chat model configured, and checks the events that subscribers get. A second test uses the
 * conversation registry bean directly to show that one subscriber leaving does not end the
 * conversation for another.
 */
package fr.brarivan.ocp.application.ai;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.application.ai.services.api.IAiConversationRegistry;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import reactor.core.Disposable;

/**
 * A message sent to an AI conversation reaches the conversation's subscribers, followed by the answer; with no
 * chat model registered the answer says so.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class AiConversationTest {

	/**
	 * Package-level so that the streaming test reuses it. Message events carry their author, while
	 * chunk events carry only id and content.
	 */
	static final String EVENTS = "subscription($input: AiConversationEventInput!) { aiConversationEvent(input: $input) { __typename "
			+ "... on AiConversationMessageEventPayload { message { id content author { username } } } ... on AiConversationMessageChunkEventPayload { message { id content } } } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void sendsAMessageAndReceivesTheConversationEvents() throws Exception {
		String username = newAdmin(this.context);
		PerseusHttp http = new PerseusHttp(this.port, username, PASSWORD);
		UUID conversationId = UUID.randomUUID();
		// The subscription is opened before the message is sent, so the events of that message are
		// queued and not lost.
		BlockingQueue<JsonNode> events = http.subscribe(EVENTS, Map.of("input", Map.of("id", UUID.randomUUID(), "editingContextId", "none", "conversationId", conversationId)));

		assertThat(mutate(http, "sendMessage", Map.of("id", UUID.randomUUID(), "conversationId", conversationId, "content", "What is a block?", "selectedObjectIds", List.of())).get("__typename").asText())
				.isEqualTo("SuccessPayload");

		List<JsonNode> received = new ArrayList<>();
		// Exactly three events are taken, each waited for at most ten seconds. The first is only
		// checked for its type, the second is the sent message with its author, and the third is
		// the system reply.
		for (int index = 0; index < 3; index++) {
			received.add(events.poll(10, TimeUnit.SECONDS).at("/data/aiConversationEvent"));
		}
		assertThat(received).extracting(event -> event.get("__typename").asText()).containsOnly("AiConversationMessageEventPayload");
		assertThat(received.get(1).at("/message/author/username").asText()).isEqualTo(username);
		assertThat(received.get(1).at("/message/content").asText()).isEqualTo("What is a block?");
		assertThat(received.get(2).at("/message/author/username").asText()).isEqualTo("system");
		assertThat(received.get(2).at("/message/content").asText()).contains("No AI client");
	}

	@Test
	void keepsTheConversationForItsOtherSubscribersWhenOneLeaves() {
		// Taken from the context and used directly, without HTTP or sign-in.
		IAiConversationRegistry registry = this.context.getBean(IAiConversationRegistry.class);
		UUID conversationId = UUID.randomUUID();
		List<IPayload> received = new ArrayList<>();
		// This subscription takes no consumer and exists only to be disposed.
		Disposable leaving = registry.findConversationById(conversationId).subscribe();
		registry.findConversationById(conversationId).subscribe(received::add);
		// Disposing one subscriber must leave the conversation's stream open for the other.
		leaving.dispose();

		IPayload payload = new SuccessPayload(UUID.randomUUID());
		// Nothing waits after emit, so the assertion expects the payload to be delivered before
		// emit returns.
		registry.emit(conversationId, payload);
		assertThat(received).containsExactly(payload);
	}
}
