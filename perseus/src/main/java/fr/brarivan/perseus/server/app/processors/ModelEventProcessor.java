/*
 * Keeps a summary of one model in one project and pushes updates to subscribed clients. The
 * summary is loaded at construction. It is reloaded whenever a semantic, link or attachment change
 * concerns this model, while history changes produce commit and baseline payloads instead.
 * Subscribers first receive a payload with the current summary, then the payloads emitted through
 * a multicast sink, merged with the subscription manager's stream. Client inputs are ignored, and
 * dispose completes the sink.
 */
package fr.brarivan.perseus.server.app.processors;

import static fr.brarivan.perseus.server.app.messages.MessageKeys.UNKNOWN_MODEL_DESC;
import static fr.brarivan.perseus.server.app.messages.MessageKeys.UNKNOWN_MODEL_NAME;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.app.services.versioning.BaselineCreatedInput;
import fr.brarivan.perseus.server.app.services.versioning.BaselineDeletedInput;
import fr.brarivan.perseus.server.app.services.versioning.NewCommitInput;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfInput;
import fr.brarivan.perseus.server.oslc.services.OslcLinkService;
import fr.brarivan.perseus.server.repositories.IModelRepository;
import fr.brarivan.perseus.server.services.api.BaselineCreatedEventPayload;
import fr.brarivan.perseus.server.services.api.BaselineDeletedEventPayload;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.NewCommitEventPayload;
import fr.brarivan.perseus.server.services.api.attachments.DeleteExtAttachmentsInput;
import fr.brarivan.perseus.server.services.api.attachments.RetryUnsynchronizedAttachmentsInput;
import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;
import fr.brarivan.perseus.server.services.api.model.ModelRefreshedEventPayload;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.services.api.model.ModelSummary;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.ISubscriptionManager;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.IRepresentationInput;
import org.eclipse.sirius.components.representations.IRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

public class ModelEventProcessor implements IRepresentationEventProcessor {

	private final Logger logger = LoggerFactory.getLogger(ModelEventProcessor.class);
	private final String projectId;

	/**
	 * Compared with the model id carried by incoming inputs, and used to build the resource path
	 * pattern for commits.
	 */
	private final long modelId;

	private final ISubscriptionManager subscriptionManager;

	/**
	 * The sink is best-effort: only subscribers present at emission time see a payload, and a
	 * subscriber without demand misses it instead of blocking the emitter.
	 */
	private final Sinks.Many<IPayload> sink = Sinks.many().multicast().directBestEffort();

	/**
	 * Holds the latest summary. It is read by getRepresentation and by each new subscription, and
	 * replaced on every relevant refresh.
	 */
	private final AtomicReference<ModelSummary> currentSummary = new AtomicReference<>();

	private final IModelRepository modelRepository;

	private final IIconService iconService;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;
	private final IHistorySearchService historySearchService;
	private final ICommitSearchService commitSearchService;

	private final ModelEntityToDTO entityToDTO;

	private final IResourceStateRepository resourceStateRepository;

	public ModelEventProcessor(IModelRepository modelRepository, String projectId, long modelId, ISubscriptionManager subscriptionManager,
			IIconService iconService, @Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			IHistorySearchService historySearchService, ICommitSearchService commitSearchService, ModelEntityToDTO entityToDTO,
			IResourceStateRepository resourceStateRepository) {
		logger.trace("Creating the model event processor {}", modelId);
		this.modelRepository = Objects.requireNonNull(modelRepository);
		this.projectId = Objects.requireNonNull(projectId);
		this.modelId = modelId;
		this.subscriptionManager = Objects.requireNonNull(subscriptionManager);
		this.iconService = Objects.requireNonNull(iconService);

		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);

		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
		// The summary is computed eagerly so that getRepresentation never returns null. Even a
		// model that no longer exists yields a placeholder summary.
		final ModelSummary summary = this.refreshSummary();
		this.currentSummary.set(summary);
	}

	@Override
	public IRepresentation getRepresentation() {
		return this.currentSummary.get();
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
		// Stays empty for any other change kind, so nothing is emitted.
		Optional<IPayload> optPayload = Optional.empty();
		if ("SEMANTIC_CHANGE".equals(changeDescription.getKind()) ||
				"LINK_CHANGE".equals(changeDescription.getKind()) ||
				"ATTACHMENT_CHANGE".equals(changeDescription.getKind())) {
			IInput input = changeDescription.getInput();
			// Defaults to true, so an input of a type not listed below still triggers a refresh.
			boolean related = true;
			if (input instanceof ModelSaveInput modelSaveInput) {
				// Each branch compares the model id carried by the input with this processor's id.
				// A save of model 7 leaves the processor for model 8 untouched.
				related = modelSaveInput.modelUpdate().getModelDTO().getId() == this.modelId;
			} else if (input instanceof AssignModelGlobalConfInput assignModelGlobalConfInput) {
				related = assignModelGlobalConfInput.modelId() == this.modelId;
			} else if (input instanceof OslcLinkService.ModelSaveInputAdapter modelSaveInputAdapter) {
				related = modelSaveInputAdapter.modelId() == this.modelId;
			} else if (input instanceof ForceDeleteModelOslcLinksInput forceDeleteModelOslcLinksInput) {
				related = forceDeleteModelOslcLinksInput.modelId() == this.modelId;
			} else if (input instanceof RetryOslcLinksInput retryOslcLinksInput) {
				related = retryOslcLinksInput.modelId() == this.modelId;
			} else if (input instanceof RetryUnsynchronizedAttachmentsInput retryUnsynchronizedAttachmentsInput) {
				related = retryUnsynchronizedAttachmentsInput.modelId() == this.modelId;
			} else if (input instanceof DeleteExtAttachmentsInput deleteExtAttachmentsInput) {
				related = deleteExtAttachmentsInput.modelId() == this.modelId;
			}
			if (related) {
				ModelSummary summary = this.refreshSummary();
				this.currentSummary.set(summary);
				// The payload reuses the id of the triggering input, so the payload can be matched
				// to the change that caused it.
				optPayload = Optional.ofNullable(new ModelRefreshedEventPayload(input.id(), summary));
			}
		} else if ("HISTORY_CHANGE".equals(changeDescription.getKind())) {
			optPayload = this.refreshFromHistoryChange(changeDescription.getInput());
		}
		optPayload.ifPresent(payload -> {
			// Emission is skipped when there are no subscribers. The stored summary is still
			// updated, and later subscribers receive it through the initial payload.
			if (this.sink.currentSubscriberCount() > 0) {
				final Sinks.EmitResult emitResult = this.sink.tryEmitNext(payload);
				if (emitResult.isFailure()) {
					final String pattern = "An error has occurred while emitting a ModelRefreshedEventPayload: {}";
					this.logger.warn(pattern, emitResult);
				}
			}
		});
	}

	/**
	 * Maps a history input to a payload. A commit yields one only when it touched a resource of
	 * this model and can be found; baseline creations and deletions always yield one. Any other
	 * input gives an empty result.
	 */
	private Optional<IPayload> refreshFromHistoryChange(IInput input) {
		Optional<IPayload> optPayload = Optional.empty();
		if (input instanceof NewCommitInput newCommitInput) {
			// LIKE pattern matching every resource stored under this model
			if (this.resourceStateRepository.commitImpactsResource(String.format("%d/%%", modelId), '\\', newCommitInput.getCommitId())) {
				// For model 42 the format gives the pattern 42/% with backslash as the escape
				// character, so the commit counts if it changed any resource whose path starts
				// with 42/. A commit that cannot be found still gives an empty result.
				optPayload = this.findCommit(newCommitInput.getCommitId()).map(commit -> new NewCommitEventPayload(input.id(), commit));
			}
		} else if (input instanceof BaselineCreatedInput baselineCreatedInput) {
			// Baseline events are forwarded without checking which model they concern.
			optPayload = Optional.ofNullable(new BaselineCreatedEventPayload(input.id(), baselineCreatedInput.baseline()));
		} else if (input instanceof BaselineDeletedInput baselineDeletedInput) {
			optPayload = Optional.ofNullable(new BaselineDeletedEventPayload(input.id(), baselineDeletedInput.baselineId()));
		}
		return optPayload;
	}

	/**
	 * Looks up the project's history first, then the commit within it, and converts the commit to
	 * a DTO. The result is empty if either lookup finds nothing.
	 */
	private Optional<CommitDTO> findCommit(CommitID commitId) {
		return this.historySearchService.findHistoryByProjectId(this.projectId)
				.flatMap(history -> this.commitSearchService.findCommit(history, commitId))
				.map(this.entityToDTO::convert);
	}

	/**
	 * A missing model gives a placeholder built with false, keyed by this processor's id. It uses
	 * the localized unknown name and description and a fixed unknown-type image.
	 */
	private ModelSummary refreshSummary() {
		ModelSummary summary = null;
		Optional<IModel> optionalModel = this.modelRepository.findByIdAndProjectId(modelId, projectId);
		if (optionalModel.isEmpty()) {
			summary = ModelSummary.builder(false).setUid(String.valueOf(this.modelId)).setProjectId(projectId)
					.setName(this.modelAppMessageSourceAccessor.getMessage(UNKNOWN_MODEL_NAME))
					.setDescription(this.modelAppMessageSourceAccessor.getMessage(UNKNOWN_MODEL_DESC))
					.setImageURL("/api/images/static/images/UnknownType.png").build();
		} else {
			IModel model = optionalModel.get();

			final String id = String.valueOf(model.getUid());
			final String name = model.getName();
			final String description = model.getDescription();
			// The path returned by the icon service is prefixed with /api/images to form the image
			// URL.
			final String imageURL = "/api/images" + this.iconService.getModelIconPath(model.getIconHash());

			summary = ModelSummary.builder(true).setUid(id).setProjectId(this.projectId).setName(name)
					.setDescription(description).setImageURL(imageURL)
					.build();
		}
		return summary;
	}

	@Override
	public Flux<IPayload> getOutputEvents(IInput input) {
		// fromCallable delays reading the summary until subscription, so each subscriber starts
		// with the summary current at that moment.
		final Mono<ModelRefreshedEventPayload> initialRefresh = Mono.fromCallable(() -> new ModelRefreshedEventPayload(input.id(), this.currentSummary.get()));

		// concat subscribes to the sink only after the initial payload, so the current summary is
		// always the first event.
		final Flux<IPayload> refreshEventFlux = Flux.concat(initialRefresh, this.sink.asFlux());

		// merge interleaves the refresh events with the subscription manager's own stream for this
		// input.
		return Flux.merge(refreshEventFlux, this.subscriptionManager.getFlux(input));
	}

	@Override
	public void dispose() {
		this.subscriptionManager.dispose();
		// Completing the sink ends every subscriber's refresh stream. A failure here, such as a
		// sink that is already completed, is only logged.
		final Sinks.EmitResult emitResult = this.sink.tryEmitComplete();
		if (emitResult.isFailure()) {
			final String pattern = "An error has occurred while marking the publisher as complete: {}";
			this.logger.warn(pattern, emitResult);
		}
	}

}
