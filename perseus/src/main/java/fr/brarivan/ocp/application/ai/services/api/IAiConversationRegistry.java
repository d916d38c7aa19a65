package fr.brarivan.ocp.application.ai.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Flux;

/**
 * Registry of AI conversations, keyed by conversation id, that fans out emitted payloads to
 * subscribers.
 */
public interface IAiConversationRegistry {

	/**
	 * Returns a Flux of conversation payloads associated to the provided {@code aiConversationId}.
	 */
	Flux<IPayload> findConversationById(UUID aiConversationId);

	/**
	 * Emits a payload for the conversation {@code aiConversationId}.
	 */
	void emit(UUID aiConversationId, IPayload payload);
}
