package fr.brarivan.ocp.application.ai;

import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.ocp.application.ai.controllers.MutationSendMessageDataFetcher;
import fr.brarivan.ocp.application.ai.controllers.SubscriptionAiConversationEventDataFetcher;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageEventPayload;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

import reactor.core.publisher.Flux;

/**
 * Job: a message sent to an AI conversation reaches the conversation's subscribers, followed by the answer; with no
 * chat model registered the answer says so.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class AiConversationTest {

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
	void sendsAMessageAndReceivesTheConversationEvents() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		UUID conversationId = UUID.randomUUID();
		var events = Flux.from(this.aiConversationEvent.get(input(Map.of("id", UUID.randomUUID(), "editingContextId", "none", "conversationId", conversationId))))
				.take(3)
				.collectList()
				.toFuture();

		assertThat(this.sendMessage.get(input(Map.of("id", UUID.randomUUID(), "conversationId", conversationId, "content", "What is a block?", "selectedObjectIds", List.of()))))
				.isInstanceOf(SuccessPayload.class);

		List<IPayload> received = events.get(10, TimeUnit.SECONDS);
		assertThat(received).allSatisfy(event -> assertThat(event).isInstanceOf(AiConversationMessageEventPayload.class));
		var messages = received.stream().map(event -> ((AiConversationMessageEventPayload) event).message()).toList();
		assertThat(messages.get(1).author().username()).isEqualTo("admin");
		assertThat(messages.get(1).content()).isEqualTo("What is a block?");
		assertThat(messages.get(2).author().username()).isEqualTo("system");
		assertThat(messages.get(2).content()).contains("No AI client");
	}
}
