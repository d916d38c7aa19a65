package fr.brarivan.ocp.application.ai;

import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.ocp.application.ai.controllers.MutationSendMessageDataFetcher;
import fr.brarivan.ocp.application.ai.controllers.SubscriptionAiConversationEventDataFetcher;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageChunkEventPayload;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageCompleteEventPayload;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.components.core.api.IPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

import reactor.core.publisher.Flux;

/**
 * Job: with a chat model registered (the chat model stand-in, turned on by its setting), the answer to a message
 * reaches the conversation's subscribers as streamed chunks of one message, then the end of the answer.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "perseus.ai.stub.enabled=true")
@ActiveProfiles("dev")
class AiConversationStreamingTest {

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private SubscriptionAiConversationEventDataFetcher aiConversationEvent;

	@Autowired
	private MutationSendMessageDataFetcher sendMessage;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void streamsTheAnswerOfTheChatModel() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		UUID conversationId = UUID.randomUUID();
		var events = Flux.from(this.aiConversationEvent.get(input(Map.of("id", UUID.randomUUID(), "editingContextId", "none", "conversationId", conversationId))))
				.takeUntil(AiConversationMessageCompleteEventPayload.class::isInstance)
				.collectList()
				.toFuture();

		this.sendMessage.get(input(Map.of("id", UUID.randomUUID(), "conversationId", conversationId, "content", "What is a block?", "selectedObjectIds", List.of())));

		List<IPayload> received = events.get(10, TimeUnit.SECONDS);
		var chunks = received.stream().filter(AiConversationMessageChunkEventPayload.class::isInstance).map(AiConversationMessageChunkEventPayload.class::cast).toList();
		assertThat(chunks).hasSizeGreaterThan(1);
		assertThat(chunks).extracting(chunk -> chunk.message().id()).containsOnly(chunks.get(0).message().id());
		assertThat(String.join("", chunks.stream().map(chunk -> chunk.message().content()).toList())).isEqualTo("What is a block?");
		assertThat(received.get(received.size() - 1)).isInstanceOf(AiConversationMessageCompleteEventPayload.class);
	}
}
