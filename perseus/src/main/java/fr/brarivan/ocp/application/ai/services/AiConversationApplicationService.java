/*
 * Handles a chat message sent to a conversation. The sender's message is first broadcast to the
 * conversation's subscribers through the registry. If a ChatClient.Builder bean exists, the text
 * is streamed to the model with chat memory keyed by the conversation id, each streamed fragment
 * is broadcast as a chunk payload, and a complete payload follows on success or error. Without a
 * builder, a fixed notice is broadcast instead. The mutation returns a success payload at once,
 * because the model response is consumed asynchronously.
 */
package fr.brarivan.ocp.application.ai.services;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessage;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageChunkEventPayload;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageCompleteEventPayload;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageEventPayload;
import fr.brarivan.ocp.application.ai.dto.SendMessageInput;
import fr.brarivan.ocp.application.ai.services.api.IAiConversationApplicationService;
import fr.brarivan.ocp.application.ai.services.api.IAiConversationRegistry;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

@Service
public class AiConversationApplicationService implements IAiConversationApplicationService {

	/**
	 * Empty when no chat model is configured, which selects the notice branch in sendMessage.
	 */
	private final Optional<ChatClient.Builder> optionalChatClientBuilder;

	private final ChatMemory chatMemory;

	private final IAiConversationRegistry aiConversationRegistry;

	private final Logger logger = LoggerFactory.getLogger(AiConversationApplicationService.class);

	public AiConversationApplicationService(Optional<ChatClient.Builder> optionalChatClientBuilder, ChatMemory chatMemory, IAiConversationRegistry aiConversationRegistry) {
		this.optionalChatClientBuilder = Objects.requireNonNull(optionalChatClientBuilder);
		this.chatMemory = Objects.requireNonNull(chatMemory);
		this.aiConversationRegistry = Objects.requireNonNull(aiConversationRegistry);
	}

	@Override
	public IPayload sendMessage(SendMessageInput input) {
		// The author name comes from the current Spring Security authentication, so this must run
		// where the request's security context is set.
		String username = SecurityContextHolder.getContext().getAuthentication().getName();
		AiConversationMessage receivedMessage = new AiConversationMessage(
				UUID.randomUUID(), new UserDTO(null, username), input.content(), Instant.now()
		);
		// The registry only delivers to a conversation that already has a sink; with no subscribed
		// client the payload is dropped.
		this.aiConversationRegistry.emit(input.conversationId(), new AiConversationMessageEventPayload(input.id(), receivedMessage));

		if (this.optionalChatClientBuilder.isPresent()) {
			// A new client is built for every message from the shared builder.
			ChatClient chatClient = this.optionalChatClientBuilder.get().build();

			// The memory advisor adds earlier turns stored under the conversation id, so the model
			// sees the history; the registry clears that memory when the conversation ends.
			// stream().content() yields the reply as text fragments instead of one string.
			Flux<String> aiResponseFlux = chatClient.prompt()
					.system("You are an expert in model based system engineering\n")
					.advisors(
							new SimpleLoggerAdvisor(),
							MessageChatMemoryAdvisor.builder(this.chatMemory).build()
					)
					.advisors(advisorSpec -> advisorSpec.param(ChatMemory.CONVERSATION_ID, input.conversationId().toString()))
					.user(receivedMessage.content())
					.stream()
					.content();

			// Created once so every chunk of this reply carries the same message id, while each
			// chunk's content holds only its own fragment.
			UUID messageId = UUID.randomUUID();
			// subscribe starts the request without blocking; these callbacks emit to the registry
			// as fragments arrive, possibly after sendMessage has returned.
			aiResponseFlux.subscribe(
					aiResponseContent -> {
						AiConversationMessage aiResponseMessage = new AiConversationMessage(
								messageId, new UserDTO(null, "system"), aiResponseContent, Instant.now()
						);
						this.aiConversationRegistry.emit(input.conversationId(), new AiConversationMessageChunkEventPayload(input.id(), aiResponseMessage));
					},
					throwable -> {
						// An error is logged and still followed by a complete payload, so
						// subscribers get the same end marker on failure as on success.
						this.logger.warn(throwable.getMessage(), throwable);
						this.aiConversationRegistry.emit(input.conversationId(), new AiConversationMessageCompleteEventPayload(input.id()));
					},
					() -> this.aiConversationRegistry.emit(input.conversationId(), new AiConversationMessageCompleteEventPayload(input.id()))
			);
		} else {
			String noAiRegistered = "No AI client has been registered on the server\n";
			AiConversationMessage aiResponseMessage = new AiConversationMessage(
					UUID.randomUUID(), new UserDTO(null, "system"), noAiRegistered, Instant.now()
			);
			this.aiConversationRegistry.emit(input.conversationId(), new AiConversationMessageEventPayload(input.id(), aiResponseMessage));
		}

		// The success payload only acknowledges the request id; the reply itself arrives through
		// the subscription.
		return new SuccessPayload(input.id());
	}
}
