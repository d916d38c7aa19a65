/*
 * Resolves the GraphQL aiConversationEvent subscription with a stream of payloads for one
 * conversation. The input argument is converted into an AiConversationEventInput, and the stream
 * is built inside a supplier that the exception wrapper invokes. The stream starts with a
 * synthetic greeting message tagged with the subscription id, followed by every payload the
 * registry emits for the requested conversation.
 */
package fr.brarivan.ocp.application.ai.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.ai.dto.AiConversationEventInput;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessage;
import fr.brarivan.ocp.application.ai.dto.AiConversationMessageEventPayload;
import fr.brarivan.ocp.application.ai.services.api.IAiConversationRegistry;

import graphql.schema.DataFetchingEnvironment;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.sirius.components.annotations.spring.graphql.SubscriptionDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Sends the LLM messages to the UI.
 *
 */
@SubscriptionDataFetcher(type = "Subscription", field = "aiConversationEvent")
public class SubscriptionAiConversationEventDataFetcher implements IDataFetcherWithFieldCoordinates<Publisher<IPayload>> {

	private static final String INPUT_ARGUMENT = "input";

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;

	private final IAiConversationRegistry aiConversationRegistry;

	public SubscriptionAiConversationEventDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IAiConversationRegistry aiConversationRegistry) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.aiConversationRegistry = Objects.requireNonNull(aiConversationRegistry);
	}

	@Override
	public Publisher<IPayload> get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument(SubscriptionAiConversationEventDataFetcher.INPUT_ARGUMENT);
		AiConversationEventInput input = this.objectMapper.convertValue(argument, AiConversationEventInput.class);
		// Each run of the supplier creates a fresh greeting with a new random id and the current
		// instant.
		Supplier<Flux<IPayload>> supplier = () -> {
			// The greeting's author uses the same null first component and system name that the
			// service uses for AI replies.
			AiConversationMessage initialMessage = new AiConversationMessage(
					UUID.randomUUID(), new UserDTO(null, "system"), "Hello", Instant.now()
			);
			// findConversationById runs when the supplier runs, creating the conversation sink if
			// absent, but concat subscribes to the registry flux only after the single greeting,
			// so the client always receives the greeting first. Cancelling this subscription
			// cancels the registry flux, which can end the conversation.
			return Flux.concat(
					Mono.just(
							new AiConversationMessageEventPayload(input.id(), initialMessage)
					),
					this.aiConversationRegistry.findConversationById(input.conversationId())
			);
		};
		return this.exceptionWrapper.wrapFlux(supplier, input);
	}

}
