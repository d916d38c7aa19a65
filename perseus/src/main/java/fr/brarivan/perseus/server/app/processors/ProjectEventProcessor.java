/*
 * Sirius event processor for one project that pushes PerseusProjectRefreshedEventPayload events,
 * all carrying one ProjectSummary built from the project id. A subscriber first gets a payload
 * made at subscription, then the payloads refresh emits into a shared sink, merged with the
 * subscription manager's flux. dispose tears down the manager and completes the sink.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.services.api.project.PerseusProjectRefreshedEventPayload;
import fr.brarivan.perseus.server.services.api.project.ProjectSummary;

import java.util.Objects;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.ISubscriptionManager;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.IRepresentationInput;
import org.eclipse.sirius.components.representations.IRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Event processor of a project, behind the perseusProjectEvent subscription. It gives its subscribers the project's
 * summary, then the summary again after each change of the project's models or settings. It ignores client input.
 */
public class ProjectEventProcessor implements IRepresentationEventProcessor {

	private final Logger logger = LoggerFactory.getLogger(ProjectEventProcessor.class);

	/**
	 * Same instance in every payload and as the representation.
	 */
	private final ProjectSummary summary;

	private final ISubscriptionManager subscriptionManager;

	/**
	 * Multicast with no replay: a later subscriber misses earlier emissions, which the initial
	 * payload in getOutputEvents makes up for, and directBestEffort drops an item only for
	 * subscribers without demand.
	 */
	private final Sinks.Many<IPayload> sink = Sinks.many().multicast().directBestEffort();

	public ProjectEventProcessor(String projectId, ISubscriptionManager subscriptionManager) {
		this.summary = new ProjectSummary(projectId);
		this.subscriptionManager = Objects.requireNonNull(subscriptionManager);
	}

	@Override
	public IRepresentation getRepresentation() {
		return this.summary;
	}

	@Override
	public ISubscriptionManager getSubscriptionManager() {
		return this.subscriptionManager;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IRepresentationInput representationInput) {
		// We don't accept any input from the clients.
	}

	@Override
	public void refresh(ChangeDescription changeDescription) {
		// With no subscribers tryEmitNext would fail with FAIL_ZERO_SUBSCRIBER and log a warning,
		// so the count check skips emission; other change kinds never emit.
		if (("SEMANTIC_CHANGE".equals(changeDescription.getKind()) || "PROJECT_SETTINGS_CHANGE".equals(changeDescription.getKind()))
				&& this.sink.currentSubscriberCount() > 0) {
			Sinks.EmitResult emitResult = this.sink.tryEmitNext(new PerseusProjectRefreshedEventPayload(changeDescription.getInput().id(), this.summary));
			if (emitResult.isFailure()) {
				this.logger.warn("An error has occurred while emitting a PerseusProjectRefreshedEventPayload: {}", emitResult);
			}
		}
	}

	@Override
	public Flux<IPayload> getOutputEvents(IInput input) {
		// fromCallable builds the payload on subscription, so each subscriber's first event
		// carries its own input id.
		Mono<IPayload> initialRefresh = Mono.fromCallable(() -> new PerseusProjectRefreshedEventPayload(input.id(), this.summary));
		// concat subscribes to the sink only after the initial payload, keeping that payload
		// first; merge interleaves the subscription manager's events.
		return Flux.merge(Flux.concat(initialRefresh, this.sink.asFlux()), this.subscriptionManager.getFlux(input));
	}

	@Override
	public void dispose() {
		this.subscriptionManager.dispose();
		Sinks.EmitResult emitResult = this.sink.tryEmitComplete();
		if (emitResult.isFailure()) {
			this.logger.warn("An error has occurred while marking the publisher as complete: {}", emitResult);
		}
	}

}
