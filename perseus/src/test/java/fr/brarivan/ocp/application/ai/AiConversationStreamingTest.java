/*
 * Sends one message to an AI conversation over GraphQL and collects the subscription events until
 * the end of the answer. It then checks that the answer came as several chunks of a single message
 * whose contents join into the sent text. It reuses the subscription document of
 * AiConversationTest and relies on the test property that turns the chat model on.
 */
package fr.brarivan.ocp.application.ai;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * With a chat model registered (the chat model stand-in, turned on by its setting), the answer to a message
 * reaches the conversation's subscribers as streamed chunks of one message, then the end of the answer.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "perseus.ai.stub.enabled=true")
@ActiveProfiles("dev")
class AiConversationStreamingTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void streamsTheAnswerOfTheChatModel() throws Exception {
		PerseusHttp http = new PerseusHttp(this.port, newAdmin(this.context), PASSWORD);
		UUID conversationId = UUID.randomUUID();
		// Subscribes before sending, so that no event of the answer is missed.
		BlockingQueue<JsonNode> events = http.subscribe(AiConversationTest.EVENTS, Map.of("input", Map.of("id", UUID.randomUUID(), "editingContextId", "none", "conversationId", conversationId)));

		mutate(http, "sendMessage", Map.of("id", UUID.randomUUID(), "conversationId", conversationId, "content", "What is a block?", "selectedObjectIds", List.of()));

		List<JsonNode> received = new ArrayList<>();
		JsonNode event;
		do {
			// poll gives null after ten seconds with no event, and calling at on it then fails the
			// test instead of waiting forever.
			event = events.poll(10, TimeUnit.SECONDS).at("/data/aiConversationEvent");
			received.add(event);
		} while (!event.get("__typename").asText().equals("AiConversationMessageCompleteEventPayload"));
		// Only chunk events are kept; the completion event and any other events are dropped.
		List<JsonNode> chunks = received.stream().filter(chunk -> chunk.get("__typename").asText().equals("AiConversationMessageChunkEventPayload")).toList();
		assertThat(chunks).hasSizeGreaterThan(1);
		assertThat(chunks).extracting(chunk -> chunk.at("/message/id").asText()).containsOnly(chunks.get(0).at("/message/id").asText());
		// Joining the chunks must give back exactly the question, so the answer streamed by the
		// configured model is the text it was sent.
		assertThat(String.join("", chunks.stream().map(chunk -> chunk.at("/message/content").asText()).toList())).isEqualTo("What is a block?");
	}
}
