/*
 * Keeps a read-only summary of one model object (name, type, icon URL, sanitized HTML description
 * and optional diagram) and streams updates of it to subscribers. The constructor computes the
 * first summary. refresh recomputes it on semantic or link changes that concern the same model,
 * and turns history changes into commit or baseline payloads. The latest summary lives in an
 * AtomicReference that getRepresentation reads, and getOutputEvents sends it to each new
 * subscriber before the live events from the multicast sink. dispose completes that sink and
 * releases the subscription manager.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.app.properties.ObjectFormMapping;
import fr.brarivan.perseus.server.app.properties.PropertyMappingsDefinition;
import fr.brarivan.perseus.server.app.services.versioning.BaselineCreatedInput;
import fr.brarivan.perseus.server.app.services.versioning.BaselineDeletedInput;
import fr.brarivan.perseus.server.app.services.versioning.NewCommitInput;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksInput;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfInput;
import fr.brarivan.perseus.server.oslc.services.OslcLinkService;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.HTMLSanitizer;
import fr.brarivan.perseus.server.services.ModelObjectDiagramGetter;
import fr.brarivan.perseus.server.services.api.BaselineCreatedEventPayload;
import fr.brarivan.perseus.server.services.api.BaselineDeletedEventPayload;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.NewCommitEventPayload;
import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.services.api.modelobject.ModelObjectRefreshedEventPayload;
import fr.brarivan.perseus.server.services.api.modelobject.ModelObjectSummary;
import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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

/**
 * An {@link IRepresentationEventProcessor processor} controlling a single representation described
 * by a {@link fr.brarivan.perseus.server.services.api.modelobject.ModelObjectSummary}.
 */
public class ModelObjectEventProcessor implements IRepresentationEventProcessor {

	private final Logger logger = LoggerFactory.getLogger(ModelObjectEventProcessor.class);

	/**
	 * The persistence id of the model containing the {@link #modelObjectId}.
	 */
	private final long modelId;

	/**
	 * The persistence id of the modelObject handled by this processor.
	 */
	private final String modelObjectId;

	private final MetamodelRegistry mmRegistry;

	private final IModelObjectRepository modelObjectRepository;

	private final ISubscriptionManager subscriptionManager;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	/**
	 * Sink controlling the flux of events emitted by this processor.
	 */
	private final Sinks.Many<IPayload> sink;

	/**
	 * Holds the latest summary, replaced as a whole by the constructor and by refresh and read
	 * from getRepresentation and getOutputEvents, so readers on other threads see the last one
	 * set.
	 */
	private final AtomicReference<ModelObjectSummary> currentSummary;

	private final HTMLSanitizer htmlSanitizer;

	private final IUriProvider uriProvider;

	private final IIconService iconService;

	private final String projectId;

	private final PropertyMappingsDefinition propertyMappingsDefinition;

	private final IHistorySearchService historySearchService;

	private final ICommitSearchService commitSearchService;

	private final ModelEntityToDTO entityToDTO;
	private final IResourceStateRepository resourceStateRepository;

	public ModelObjectEventProcessor(HTMLSanitizer htmlSanitizer, MetamodelRegistry mmRegistry,
			IModelObjectRepository modelObjectRepository, long modelId, String modelObjectId,
			ISubscriptionManager subscriptionManager, IUriProvider diagramUriProvider, String projectId,
			@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			IIconService iconService, PropertyMappingsDefinition propertyMappingsDefinition,
			IHistorySearchService historySearchService, ICommitSearchService commitSearchService,
			ModelEntityToDTO entityToDTO, IResourceStateRepository resourceStateRepository) {
		logger.trace("Creating the model object event processor {} {}", modelId, modelObjectId);
		// A direct best-effort multicast sink keeps no buffer. Each event reaches only the
		// subscribers that are present and ready when it is emitted, and a subscriber that cannot
		// keep up misses it rather than holding back the others.
		this.sink = Sinks.many().multicast().directBestEffort();
		this.currentSummary = new AtomicReference<>();
		this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
		this.modelId = modelId;
		this.modelObjectId = modelObjectId;
		this.subscriptionManager = Objects.requireNonNull(subscriptionManager);
		this.uriProvider = Objects.requireNonNull(diagramUriProvider);
		this.projectId = Objects.requireNonNull(projectId);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.iconService = Objects.requireNonNull(iconService);
		this.propertyMappingsDefinition = Objects.requireNonNull(propertyMappingsDefinition);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);

		// The summary is computed eagerly, so construction already reads the repository and
		// getRepresentation has a value from the start.
		ModelObjectSummary summary = this.refreshSummary();
		this.currentSummary.set(summary);
	}

	@Override
	public IRepresentation getRepresentation() {
		return this.currentSummary.get();
	}

	@Override
	public ISubscriptionManager getSubscriptionManager() {
		return subscriptionManager;
	}

	/**
	 * Since the representation is read only, this method does absolutely nothing.
	 */
	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
			IRepresentationInput representationInput) {
		// Since this representation is read-only, there is nothing to do
	}

	@Override
	public void refresh(ChangeDescription changeDescription) {
		// @formatter:off
		Optional<IPayload> optPayload = Optional.empty();
		// Only these two kinds rebuild the summary. Since related starts as true, any input type
		// not listed below is treated as concerning this object and always triggers a rebuild.
		if ("SEMANTIC_CHANGE".equals(changeDescription.getKind()) || "LINK_CHANGE".equals(changeDescription.getKind())) {
			var input = changeDescription.getInput();
			var related = true;
			// TODO: Replace by a convention, i.e. anything related to THIS project by patterns/equals?
			if (input instanceof ModelSaveInput modelSaveInput) {
				// Each recognised input carries a model id, and the summary is rebuilt only when
				// it equals this processor's model id; for example, a save of model 7 is ignored
				// by a processor for model 12.
				related = (modelSaveInput.modelUpdate().getModelDTO().getId() == modelId);
			} else if(input instanceof AssignModelGlobalConfInput assignModelGlobalConfInput) {
				related = (assignModelGlobalConfInput.modelId() == modelId);
			} else if(input instanceof OslcLinkService.ModelSaveInputAdapter modelSaveInputAdapter) {
				related = (modelSaveInputAdapter.modelId() == modelId);
			} else if(input instanceof ForceDeleteModelOslcLinksInput forceDeleteModelOslcLinksInput) {
				related = (forceDeleteModelOslcLinksInput.modelId() == modelId); 
			} else if(input instanceof RetryOslcLinksInput retryOslcLinksInput ) {
				related = (retryOslcLinksInput.modelId() == modelId); 
			}
			if(related) {
				ModelObjectSummary summary = this.refreshSummary();
				this.currentSummary.set(summary);
				// The payload reuses the triggering input's id together with the freshly built
				// summary, which has just been stored so that later subscribers start from it.
				optPayload = Optional
						.ofNullable(new ModelObjectRefreshedEventPayload(changeDescription.getInput().id(), summary));
			}
		} else if ("HISTORY_CHANGE".equals(changeDescription.getKind())) {
			// History changes leave the summary as it is and may only produce a commit or baseline
			// payload; any other change kind produces nothing.
			optPayload = this.refreshFromHistoryChange(changeDescription.getInput());
		}
		// @formatter:on
		optPayload.ifPresent(payload -> {
			// Emission is skipped when nobody is subscribed, since a direct best-effort sink would
			// then report a zero-subscriber failure and the warning below would fire for no
			// reason.
			if (this.sink.currentSubscriberCount() > 0) {
				Sinks.EmitResult emitResult = this.sink.tryEmitNext(payload);
				// A failed emission is only logged, so refresh does not throw because of it.
				if (emitResult.isFailure()) {
					String pattern = "An error has occurred while emitting a ModelRefreshedEventPayload: {}";
					this.logger.warn(pattern, emitResult);
				}
			}
		});
	}

	/**
	 * Maps a history input to a payload. A new commit yields a NewCommitEventPayload only when the
	 * commit touches this object and can be found in the project's history. Baseline creation and
	 * deletion are forwarded for every object without such a check.
	 */
	private Optional<IPayload> refreshFromHistoryChange(IInput input) {
		Optional<IPayload> optPayload = Optional.empty();
		if (input instanceof NewCommitInput newCommitInput) {
			// The resource key joins the model id and the object id around "/_/"; for example,
			// model 42 and object "abc" give "42/_/abc".
			if (this.resourceStateRepository.commitImpactsResource(String.format("%d/_/%s", this.modelId, this.modelObjectId),
					'\\',
					newCommitInput.getCommitId())) {
				// @formatter:off
				optPayload = this.findCommit(newCommitInput.getCommitId()).
						map(commit -> new NewCommitEventPayload(input.id(), commit));
				// @formatter:on
			}
		} else if (input instanceof BaselineCreatedInput baselineCreatedInput) {
			optPayload = Optional
					.ofNullable(new BaselineCreatedEventPayload(input.id(), baselineCreatedInput.baseline()));
		} else if (input instanceof BaselineDeletedInput baselineDeletedInput) {
			optPayload = Optional
					.ofNullable(new BaselineDeletedEventPayload(input.id(), baselineDeletedInput.baselineId()));
		}
		return optPayload;
	}

	/**
	 * Looks up the project's history, then the commit inside it, and converts the entity to a DTO;
	 * the result is empty if either lookup finds nothing.
	 */
	private Optional<CommitDTO> findCommit(CommitID commitId) {
		// @formatter:off
		return this.historySearchService.findHistoryByProjectId(this.projectId)
			.flatMap(history -> this.commitSearchService.findCommit(history, commitId))
			.map(this.entityToDTO::convert);
		// @formatter:on
	}

	/**
	 * Always sets the object uid, project id and model id, then fills name, type, description and
	 * image in one of three ways. It uses placeholders when the object is missing, and the first
	 * representation child when the object's metaclass is a representation descriptor. Otherwise
	 * it uses the object itself.
	 */
	private ModelObjectSummary refreshSummary() {
		Optional<IModelObject> optMO = this.modelObjectRepository.findById(new ModelObjectID(this.modelId, this.modelObjectId));
		// @formatter:off
		ModelObjectSummary.ModelObjectSummaryBuilder builder = ModelObjectSummary.builder()
				.setUid(this.modelObjectId)
				.setProjectId(projectId)
				.setModelUid(this.modelId);
		// A missing object yields a localized placeholder name and description, the unknown
		// metaclass and a static unknown-type image instead of an error.
		if (optMO.isEmpty()) {
			builder.setName(this.modelAppMessageSourceAccessor.getMessage("unknown.object.name"))
				.setType(new MetaclassQName(MetaclassDTO.unknown().getName(), MetaclassDTO.unknown().getMetamodelURI().toString()))
				.setDescription(this.modelAppMessageSourceAccessor.getMessage("unknown.object.desc"))
				.setImageURL("/api/images/static/images/UnknownType.png")
				.build();
		} else {
			final IModelObject target = optMO.get();
			// A null name is shown as "<Unnamed>", and an unknown metaclass uid falls back to the
			// unknown metaclass so that the type lookup does not throw here.
			builder.setName(Optional.ofNullable(target.getName()).orElse("<Unnamed>"));
			Optional<IModelObject> optSemanticTarget = Optional.empty();
			// @formatter:off		          
			MetaclassDTO type = this.mmRegistry.getMetaclassByUid(target.getMetaclassUid()).orElseGet(MetaclassDTO::unknown);
			// @formatter:on
			if (this.mmRegistry.isRepresentationDescriptor(type)) {
				// TODO: Explore getMetaclassByName, which is more reliable in this use case.
				// Maybe add a parameter to either this function or findFirst, which takes into
				// account
				// only the meta layer (metamodel/metaclass) or the instance layer
				// (model/modelobject)?
				// @formatter:off
				optSemanticTarget = this.modelObjectRepository.getChildren(new ModelObjectID(target.getModelUid(), target.getUid())).stream()
					.filter(child -> this.mmRegistry.getMetaclassByUid(child.getMetaclassUid()).filter(this.mmRegistry::isRepresentation)
					.isPresent())
					.findFirst();
				// @formatter:on
			}
			// When a representation child was found, the icon, description, type and diagram all
			// describe that child, while the name stays the descriptor's own.
			if (optSemanticTarget.isPresent()) {
				IModelObject semanticTarget = optSemanticTarget.get();
				// The child was selected only because this same lookup returned a representation
				// metaclass, so orElseThrow is not expected to fire.
				MetaclassDTO semanticType = this.mmRegistry.getMetaclassByUid(semanticTarget.getMetaclassUid())
						.orElseThrow();
				// @formatter:off
				builder.setImageURL("/api/images" + this.iconService.getIconPath(semanticTarget.getIconHash(), semanticType.getName()))
					.setDescription(this.computeDescription(semanticTarget, semanticType))
					.setType(new MetaclassQName(semanticType.getName(), semanticType.getMetamodelURI().toString()));
				// A failure while reading the diagram is logged and the summary is still built
				// without one; an empty result from the getter also leaves the diagram null.
				try {
					builder.setObjectDiagram(
							optSemanticTarget.get()
							.accept(new ModelObjectDiagramGetter(this.projectId, target.getModelUid(), this.uriProvider))
							.orElse(null));
				} catch (RuntimeException e) {
					String message = "Error while reading image & image map for object {}/{}: {}";
					this.logger.error(message, this.modelId, this.modelObjectId, e);
				}
				// @formatter:on
			} else {
				// @formatter:off
				builder.setImageURL("/api/images" + this.iconService.getIconPath(target.getIconHash(), type.getName()))
					.setDescription(this.computeDescription(target, type))
					.setType(new MetaclassQName(type.getName(), type.getMetamodelURI().toString()));
				// @formatter:on
			}
		}
		ModelObjectSummary summary = builder.build();
		this.logger.trace("Summary refreshed: {}", summary.getId());
		return summary;
	}

	/**
	 * Builds the HTML description from the object's JSON properties, using the metaclass's form
	 * mapping when one exists and the plain "description" property otherwise. It then rewrites
	 * hlink references and sanitizes the result. Without JSON properties it returns the empty
	 * string.
	 */
	private String computeDescription(IModelObject mo, MetaclassDTO metaclass) {
		// @formatter:off
		String description = "";
		Map<String, Object> jsonProps = mo.getJsonProps();
		if (jsonProps != null) {
			if(this.propertyMappingsDefinition.hasObjectFormMapping(metaclass)) {
				ObjectFormMapping objectFormMapping = this.propertyMappingsDefinition.getObjectFormMapping(metaclass).get();
				// Each mapped field becomes one paragraph and absent fields give empty ones; for
				// example, fields [a, b] with a="X" and b missing give
				// "<p>\nX\n</p>\n<p>\n\n</p>". An empty field list still gives "<p>\n\n</p>".
				description = objectFormMapping.descriptionFields().stream()
						.map(fieldName -> jsonProps.getOrDefault(fieldName, ""))
						.map(String::valueOf)
						.collect(Collectors.joining("\n</p>\n<p>\n", "<p>\n", "\n</p>"));
			} else {
				// Without a mapping the raw "description" value is used, or the empty string when
				// that key is absent.
				description = mo.getJsonProps().getOrDefault("description", description).toString();
			}
			Pattern pattern = Pattern.compile("hlink://([\\_\\-a-zA-Z0-9]+)");
			Matcher matcher = pattern.matcher(description);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String uid = matcher.group(1);
				matcher.appendReplacement(result, "hlink://" + this.getRepresentationId(uid));
			}
			// appendTail copies the text after the last match; without it that remainder would be
			// lost.
			matcher.appendTail(result);
			description = result.toString();
			// Sanitizing comes last so that the rewritten links and the joined paragraphs all pass
			// through it.
			description = this.htmlSanitizer.sanitizeHTML(description);
		}
		// @formatter:on
		return description;
	}

	/**
	 * Returns the uid unchanged unless it names an object whose metaclass is a representation and
	 * whose parent exists in the same model, in which case it returns the parent's uid. An unknown
	 * uid is logged and returned as is.
	 */
	private String getRepresentationId(String uid) {
		String returnId = uid;
		Optional<IModelObject> optObject = this.modelObjectRepository.findById(new ModelObjectID(modelId, uid));
		if (optObject.isPresent()) {
			IModelObject object = optObject.get();
			// @formatter:off
			MetaclassDTO type = this.mmRegistry.getMetaclassByUid(object.getMetaclassUid()).orElseGet(MetaclassDTO::unknown);
			if (this.mmRegistry.isRepresentation(type)) {
				returnId = this.modelObjectRepository.findById(new ModelObjectID(modelId, object.getParentUid()))
						.map(IModelObject::getUid)
						.orElse(uid);
			}
			// @formatter:on
		} else {
			this.logger.warn(String.format("An object with id '%s' is referenced in a description but it cannot be found",
					uid));
		}
		return returnId;
	}

	/**
	 * Each subscriber first receives the current summary, read lazily at subscription time, and
	 * then the sink's live events, merged with the subscription manager's own flux.
	 */
	@Override
	public Flux<IPayload> getOutputEvents(IInput input) {
		// @formatter:off
		Mono<ModelObjectRefreshedEventPayload> initialRefresh = Mono
				.fromCallable(() -> new ModelObjectRefreshedEventPayload(input.id(), this.currentSummary.get()));
		// @formatter:on
		Flux<IPayload> refreshEventFlux = Flux.concat(initialRefresh, this.sink.asFlux());
		return Flux.merge(refreshEventFlux, this.subscriptionManager.getFlux(input));
	}

	/**
	 * The subscription manager is disposed before the sink completes, so subscribers receive a
	 * completion signal; a failed completion is logged, not thrown.
	 */
	@Override
	public void dispose() {
		this.subscriptionManager.dispose();
		Sinks.EmitResult emitResult = this.sink.tryEmitComplete();
		if (emitResult.isFailure()) {
			String pattern = "An error has occurred while marking the publisher as complete: {}";
			this.logger.warn(pattern, emitResult);
		}
	}

}
