/*
 * Keeps one multicast sink per conversation id and hands out fluxes on it. findConversationById
 * creates the sink on first request, and emit pushes to it only when present. When the last
 * subscriber cancels, the sink is completed, removed and the conversation's chat memory is
 * cleared.
 */
package fr.brarivan.ocp.application.ai.services;

import fr.brarivan.ocp.application.ai.services.api.IAiConversationRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

@Service
public class AiConversationRegistry implements IAiConversationRegistry {

	private final Map<UUID, Sinks.Many<IPayload>> idToSink = new ConcurrentHashMap<>();

	private final Logger logger = LoggerFactory.getLogger(AiConversationRegistry.class);

	private final ChatMemory chatMemory;

	public AiConversationRegistry(ChatMemory chatMemory) {
		this.chatMemory = Objects.requireNonNull(chatMemory);
	}

	@Override
	public Flux<IPayload> findConversationById(UUID conversationId) {
		Sinks.Many<IPayload> sink = this.idToSink.computeIfAbsent(conversationId, id -> {
			this.logger.atTrace().setMessage("Conversation {} started").addArgument(conversationId).log();
			// A directBestEffort sink delivers each payload only to subscribers ready for it,
			// dropping it for slow ones without failing the others, and keeps nothing for later
			// subscribers.
			return Sinks.many().multicast().directBestEffort();
		});

		return sink.asFlux()
				.doOnCancel(() -> {
					// doOnCancel runs before the cancel reaches the sink, so the count still
					// includes the cancelling subscriber: with two subscribers one cancel reads 2
					// and keeps the sink, while a lone subscriber's cancel reads 1 and ends the
					// conversation.
					if (sink.currentSubscriberCount() > 1) {
						return;
					}
					this.logger.atTrace().setMessage("Conversation {} stopped").addArgument(conversationId).log();
					sink.tryEmitComplete();
					this.idToSink.remove(conversationId);
					this.chatMemory.clear(conversationId.toString());
				});
	}

	@Override
	public void emit(UUID conversationId, IPayload payload) {
		// A missing sink means nobody has subscribed yet, so the payload is dropped.
		Optional.ofNullable(this.idToSink.get(conversationId)).ifPresent(sink -> sink.tryEmitNext(payload));
	}

}
