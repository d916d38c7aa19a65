/*
 * Builds a read-only summary of one model object as it stood at a given commit, and streams it to
 * subscribers. The constructor finds the commit, looks up the model and object snapshots, and
 * turns them into a ModelObjectSummary through the nested converter; if either snapshot is
 * missing, a placeholder with localized "unknown" name and description is used instead. The
 * summary is computed once and kept in an atomic reference. getOutputEvents sends that summary
 * first, then any baseline created or deleted payloads that refresh pushes into a multicast sink,
 * merged with the subscription manager's own flux. The converter takes icon, description, type and
 * diagram image from a linked Diagram object when the snapshot is a representation descriptor, and
 * from the object itself otherwise.
 */
package fr.brarivan.perseus.server.app.processors;

import fr.brarivan.perseus.server.app.properties.ObjectFormMapping;
import fr.brarivan.perseus.server.app.properties.PropertyMappingsDefinition;
import fr.brarivan.perseus.server.app.services.versioning.BaselineCreatedInput;
import fr.brarivan.perseus.server.app.services.versioning.BaselineDeletedInput;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.MetamodelRegistry;
import fr.brarivan.perseus.server.services.HTMLSanitizer;
import fr.brarivan.perseus.server.services.api.BaselineCreatedEventPayload;
import fr.brarivan.perseus.server.services.api.BaselineDeletedEventPayload;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;
import fr.brarivan.perseus.server.services.api.model.BasicModelID;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelObjectSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelSnapshotSearchService;
import fr.brarivan.perseus.server.services.api.modelobject.BasicDiagramImageID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.services.api.modelobject.ModelDiagram;
import fr.brarivan.perseus.server.services.api.modelobject.ModelObjectRefreshedEventPayload;
import fr.brarivan.perseus.server.services.api.modelobject.ModelObjectSummary;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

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

public class ModelObjectSnapshotEventProcessor implements IRepresentationEventProcessor {

	private final Logger logger = LoggerFactory.getLogger(ModelObjectSnapshotEventProcessor.class);

	private final IModelObjectID modelObjectId;

	private final CommitID commitId;

	private final MetamodelRegistry mmRegistry;

	private final ICommitSearchService commitSearchService;

	private final IModelSnapshotSearchService modelSnapshotSearchService;

	private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

	private final ISubscriptionManager subscriptionManager;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	/**
	 * directBestEffort multicast keeps no history, so a subscriber only sees payloads emitted
	 * after it subscribed, and a subscriber without demand misses an item rather than failing the
	 * emit for the others; the initial state comes from currentSummary instead.
	 */
	private final Sinks.Many<IPayload> sink = Sinks.many().multicast().directBestEffort();

	/**
	 * Set only at the end of the constructor, so getRepresentation and every initial payload read
	 * the same summary for the life of the processor.
	 */
	private final AtomicReference<ModelObjectSummary> currentSummary = new AtomicReference<>();

	private final HTMLSanitizer htmlSanitizer;

	private final IUriProvider uriProvider;

	private final IIconService iconService;

	private final PropertyMappingsDefinition propertyMappingsDefinition;

	public ModelObjectSnapshotEventProcessor(IModelObjectID modelObjectId, CommitID commitId,
			HTMLSanitizer htmlSanitizer, MetamodelRegistry mmRegistry, ICommitSearchService commitSearchService,
			IModelSnapshotSearchService modelSnapshotSearchService,
			IModelObjectSnapshotSearchService modelObjectSnapshotSearchService,
			ISubscriptionManager subscriptionManager, IUriProvider diagramUriProvider,
			@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor, IIconService iconService,
			PropertyMappingsDefinition propertyMappingsDefinition) {
		logger.trace("Creating the model object event processor {}", modelObjectId);
		this.modelObjectId = Objects.requireNonNull(modelObjectId);
		this.commitId = Objects.requireNonNull(commitId);
		this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.modelSnapshotSearchService = Objects.requireNonNull(modelSnapshotSearchService);
		this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
		this.subscriptionManager = Objects.requireNonNull(subscriptionManager);
		this.uriProvider = Objects.requireNonNull(diagramUriProvider);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.iconService = Objects.requireNonNull(iconService);
		this.propertyMappingsDefinition = Objects.requireNonNull(propertyMappingsDefinition);

		// Every field refreshSummary reads is assigned above. If the commit cannot be found,
		// orElseThrow makes construction itself fail with NoSuchElementException.
		ModelObjectSummary summary = this.refreshSummary();
		this.currentSummary.set(summary);
	}

	public IRepresentation getRepresentation() {
		return this.currentSummary.get();
	}

	@Override
	public ISubscriptionManager getSubscriptionManager() {
		return this.subscriptionManager;
	}

	@Override
	public void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink,
			IRepresentationInput representationInput) {
		// we don't accept any messages for the moment
	}

	/**
	 * Only HISTORY_CHANGE descriptions carrying a BaselineCreatedInput or BaselineDeletedInput
	 * produce a payload; any other kind or input leaves payload null and nothing is sent. The
	 * stored summary is not recomputed here.
	 */
	public void refresh(ChangeDescription changeDescription) {
		IPayload payload = null;

		if ("HISTORY_CHANGE".equals(changeDescription.getKind())) {
			IInput input = changeDescription.getInput();

			if (input instanceof BaselineCreatedInput baselineCreatedInput) {
				payload = new BaselineCreatedEventPayload(input.id(), baselineCreatedInput.baseline());
			} else if (input instanceof BaselineDeletedInput baselineDeletedInput) {
				payload = new BaselineDeletedEventPayload(input.id(), baselineDeletedInput.baselineId());
			}
		}

		// With no subscribers the payload is dropped, not buffered. A failed emit is logged and
		// not thrown, so the caller of refresh is never interrupted.
		if (payload != null && this.sink.currentSubscriberCount() > 0) {
			Sinks.EmitResult emitResult = this.sink.tryEmitNext(payload);
			if (emitResult.isFailure()) {
				String pattern = "An error has occurred while emitting a ModelRefreshedEventPayload: {}";
				this.logger.warn(pattern, emitResult);
			}
		}
	}

	private ModelObjectSummary refreshSummary() {
		final ICommit commit = this.commitSearchService
				.findCommit(this.modelObjectId.getProjectId(), this.commitId).orElseThrow();

		final Optional<ModelSnapshot> optModelSnapshot = this.modelSnapshotSearchService
				.findModelSnapshot(new BasicModelID(modelObjectId.getProjectId(), modelObjectId.getModelId()), commit);
		final Optional<ModelObjectSnapshot> optModelObjectSnapshot = this.modelObjectSnapshotSearchService
			.findModelObjectInCommit(this.modelObjectId, commit);

		final ModelObjectSummary summary;
		// A placeholder is used if either the model snapshot or the object snapshot is missing. It
		// keeps the real project, model and object ids, but uses the unknown metaclass and a
		// static image path.
		if (optModelObjectSnapshot.isEmpty() || optModelSnapshot.isEmpty()) {
			summary = ModelObjectSummary.builder().setUid(this.modelObjectId.getObjectId())
					.setProjectId(this.modelObjectId.getProjectId())
					.setModelUid(this.modelObjectId.getModelId())
					.setName(this.modelAppMessageSourceAccessor.getMessage("unknown.object.name"))
					.setType(new MetaclassQName(MetaclassDTO.unknown().getName(),
							MetaclassDTO.unknown().getMetamodelURI().toString()))
					.setDescription(
							this.modelAppMessageSourceAccessor.getMessage("unknown.object.desc"))
					.setImageURL("/api/images/static/images/UnknownType.png").build();
		} else {
			ModelSnapshot modelSnapshot = optModelSnapshot.get();
			ModelObjectSnapshot moSnapshot = optModelObjectSnapshot.get();
			// The converter is built for a single use. The commit resolved above is passed in so
			// that later lookups, such as a linked diagram, read the same commit.
			ModelObjectSnapshotToRepresentation converter = new ModelObjectSnapshotToRepresentation(this.modelObjectId,
					commit, modelSnapshot, moSnapshot, this.mmRegistry, this.modelObjectSnapshotSearchService,
					this.htmlSanitizer, this.uriProvider, this.iconService, this.propertyMappingsDefinition);
			summary = converter.build();
		}

		this.logger.trace("Summary refreshed: {}", summary.getId());
		return summary;
	}

	@Override
	public Flux<IPayload> getOutputEvents(IInput input) {
		// fromCallable reads currentSummary when the flux is subscribed, not when getOutputEvents
		// is called, and stamps the payload with the input's id.
		Mono<ModelObjectRefreshedEventPayload> initialRefresh = Mono
				.fromCallable(() -> new ModelObjectRefreshedEventPayload(input.id(), this.currentSummary.get()));

		// concat subscribes to the sink only after the initial payload has been emitted, so the
		// summary always comes first on this branch. Baseline payloads emitted before that moment
		// are not replayed.
		Flux<IPayload> refreshEventFlux = Flux.concat(initialRefresh, this.sink.asFlux());
		// merge interleaves sink payloads with whatever the subscription manager emits for this
		// input, in arrival order.
		return Flux.merge(refreshEventFlux, this.subscriptionManager.getFlux(input));
	}

	@Override
	public void dispose() {
		// Disposing the subscription manager first, then completing the sink, ends both branches
		// of the merged output flux. A failing completion, for example on a sink that has already
		// terminated, is only logged.
		this.subscriptionManager.dispose();
		Sinks.EmitResult emitResult = this.sink.tryEmitComplete();
		if (emitResult.isFailure()) {
			String pattern = "An error has occurred while marking the publisher as complete: {}";
			logger.warn(pattern, emitResult);
		}
	}

	/**
	 * Converts one object snapshot, read within the given model snapshot and commit, into a
	 * ModelObjectSummary. Metaclasses are resolved through the model's metamodel hashes and the
	 * registry.
	 */
	public static class ModelObjectSnapshotToRepresentation {

		private final Logger logger = LoggerFactory.getLogger(ModelObjectSnapshotToRepresentation.class);

		private final IModelObjectID modelObjectId;

		private final ICommit commit;

		private final ModelSnapshot modelSnapshot;

		private final ModelObjectSnapshot moSnapshot;

		private final MetamodelRegistry mmRegistry;

		private final IModelObjectSnapshotSearchService modelObjectSnapshotSearchService;

		private final HTMLSanitizer htmlSanitizer;

		private final IUriProvider uriProvider;

		private final IIconService iconService;

		private final PropertyMappingsDefinition propertyMappingsDefinition;

		public ModelObjectSnapshotToRepresentation(IModelObjectID modelObjectId, ICommit commit,
				ModelSnapshot modelSnapshot, ModelObjectSnapshot moSnapshot, MetamodelRegistry mmRegistry,
				IModelObjectSnapshotSearchService modelObjectSnapshotSearchService, HTMLSanitizer htmlSanitizer,
				IUriProvider uriProvider, IIconService iconService, PropertyMappingsDefinition propertyMappingsDefinition) {
			this.modelObjectId = Objects.requireNonNull(modelObjectId);
			this.commit = Objects.requireNonNull(commit);
			this.modelSnapshot = Objects.requireNonNull(modelSnapshot);
			this.moSnapshot = Objects.requireNonNull(moSnapshot);
			this.mmRegistry = Objects.requireNonNull(mmRegistry);
			this.modelObjectSnapshotSearchService = Objects.requireNonNull(modelObjectSnapshotSearchService);
			this.htmlSanitizer = Objects.requireNonNull(htmlSanitizer);
			this.uriProvider = Objects.requireNonNull(uriProvider);
			this.iconService = Objects.requireNonNull(iconService);
			this.propertyMappingsDefinition = Objects.requireNonNull(propertyMappingsDefinition);
		}

		/**
		 * The name always comes from the object's own derived title, or "<Unnamed>" when derived
		 * data is absent, even when icon, description and type come from a linked diagram.
		 */
		public ModelObjectSummary build() {
			ModelObjectSummary.ModelObjectSummaryBuilder builder = ModelObjectSummary.builder().setUid(this.modelObjectId.getObjectId())
					.setProjectId(this.modelObjectId.getProjectId())
					.setModelUid(this.modelObjectId.getModelId());

			builder.setName(Optional.ofNullable(this.moSnapshot.getDerived())
					.map(DerivedModelObjectData::getTitle).orElse("<Unnamed>"));

			Optional<ModelObjectSnapshot> optSemanticTarget = Optional.empty();
			MetaclassDTO type = this.getMetaclass(this.moSnapshot);
			// For a representation descriptor, the "representation" feature holds the id of the
			// target object in the same model. If that feature is absent, String.valueOf yields
			// the text "null" as the id.
			if (this.mmRegistry.isRepresentationDescriptor(type)) {
				String reprID = String.valueOf(this.moSnapshot.getIntrinsic().getStructuralFeatureSettings().get(
						"representation"));
				optSemanticTarget = this.modelObjectSnapshotSearchService
						.findModelObjectInCommit(this.modelObjectId.forObjectInSameModel(reprID), this.commit)
						.filter(snap -> snap.getIntrinsic().getMetaclass().name().endsWith("Diagram"));
			}

			if (optSemanticTarget.isPresent()) {
				ModelObjectSnapshot semanticTarget = optSemanticTarget.get();
				final MetaclassDTO semanticType = this.getMetaclass(semanticTarget);

				// The icon service's path is appended to "/api/images", and the target's icon
				// hash, description and metaclass replace the descriptor's.
				builder.setImageURL("/api/images" + iconService.getIconPath(getIconHash(semanticTarget), semanticType.getName()))
						.setDescription(this.computeDescription(semanticTarget))
						.setType(this.getMetaclassRef(semanticType));

				// A failure while reading the image extension is logged, and the summary is still
				// built without an object diagram.
				try {
					semanticTarget.getIntrinsic().getPerseusImageExtension()
							.ifPresent(image -> builder.setObjectDiagram(toModelDiagram(image)));
				} catch (RuntimeException e) {
					this.logger.error("Error while reading image & image map for object {}: {}",
							this.modelObjectId, e);
				}
			} else {
				// no diagram
				builder.setImageURL("/api/images" + iconService.getIconPath(getIconHash(this.moSnapshot), type.getName()))
					.setDescription(this.computeDescription(this.moSnapshot))
					.setType(this.getMetaclassRef(this.getMetaclass(this.moSnapshot)));
			}
			return builder.build();
		}

		public String getProjectId() {
			return this.modelObjectId.getProjectId();
		}

		public long getModelId() {
			return this.modelObjectId.getModelId();
		}

		public String getObjectId() {
			return this.modelObjectId.getObjectId();
		}

		/**
		 * The image URL is produced by the URI provider from project id, model id and the image
		 * hash turned into text.
		 */
		private ModelDiagram toModelDiagram(ImageDTO perseusImage) {
			ModelDiagram.ModelDiagramDTOBuilder mdBuilder = ModelDiagram.ModelDiagramDTOBuilder.create();

			String hash = String.valueOf(perseusImage.getHash());
			mdBuilder.setImageURL(this.uriProvider
					.getURI(new BasicDiagramImageID(this.getProjectId(), this.getModelId(), hash), IUriProvider.UriKind.DIAGRAM_IMAGE)
					.toString());
			// Width and height are set only when positive, so a zero or negative size leaves the
			// builder's default in place.
			if (perseusImage.getWidth() > 0) {
				mdBuilder.setWidth(perseusImage.getWidth());
			}
			if (perseusImage.getHeight() > 0) {
				mdBuilder.setHeight(perseusImage.getHeight());
			}
			mdBuilder.setImageMap(perseusImage.getImageMap());

			return mdBuilder.build();
		}

		/**
		 * Finds the first metamodel entry of the model snapshot whose nsURI equals the snapshot's,
		 * loads that metamodel from the registry by hash, and looks up the classifier by name. If
		 * there is no matching entry, no metamodel for the hash, no classifier with that name, or
		 * a classifier that is not a MetaclassDTO, the result is MetaclassDTO.unknown().
		 */
		private MetaclassDTO getMetaclass(ModelObjectSnapshot someMOSnapshot) {
			MetaclassQName metaclassQName = someMOSnapshot.getIntrinsic().getMetaclass();
			return this.modelSnapshot.intrinsic().getMetamodels().values().stream()
					.filter(info -> info.getNsURI().equals(metaclassQName.nsUri())).findFirst()
					.flatMap(mmInfo -> this.mmRegistry.getMetamodelByHash(mmInfo.getHash())).map(mmDTO -> mmDTO
							.getClassifiers().get(metaclassQName.name()))
					.filter(MetaclassDTO.class::isInstance).map(MetaclassDTO.class::cast)
					.orElseGet(() -> MetaclassDTO.unknown());

		}

		private MetaclassQName getMetaclassRef(MetaclassDTO mc) {
			return new MetaclassQName(mc.getName(), mc.getMetamodelURI().toString());
		}

		/**
		 * Returns null when the snapshot has no derived data; that null goes straight to the icon
		 * service.
		 */
		private String getIconHash(ModelObjectSnapshot someMOSnapshot) {
			return Optional.ofNullable(someMOSnapshot.getDerived())
					.map(DerivedModelObjectData::getIconHash)
					.orElse(null);
		}

		/**
		 * With an object form mapping, each listed field becomes one paragraph. For example,
		 * fields [a, b] with values "x" and "y" give "<p>\nx\n</p>\n<p>\ny\n</p>", a missing value
		 * prints as "null", and an empty list gives "<p>\n\n</p>". Without a mapping, the raw
		 * "description" feature is used, defaulting to "".
		 */
		private String computeDescription(ModelObjectSnapshot someMOSnapshot) {
			String description = "";

			MetaclassQName metaclassQName = someMOSnapshot.getIntrinsic().getMetaclass();
			if (this.propertyMappingsDefinition.hasObjectFormMapping(metaclassQName)) {
				ObjectFormMapping objectFormMapping = this.propertyMappingsDefinition
					.getObjectFormMapping(metaclassQName).get();
				description = objectFormMapping.descriptionFields().stream()
					.map(fieldName -> getProp(fieldName, someMOSnapshot))
					.map(String::valueOf)
					.collect(Collectors.joining("\n</p>\n<p>\n", "<p>\n", "\n</p>"));
			} else {
				// lookup for a pojo property description in snapshot
				description = someMOSnapshot.getIntrinsic().getStructuralFeatureSettings()
					.getOrDefault("description", description)
					.toString();
			}

			// replace UIDs with IDs
			Pattern pattern = Pattern.compile("hlink://([\\_\\-a-zA-Z0-9]+)");
			Matcher matcher = pattern.matcher(description);

			StringBuffer result = new StringBuffer();

			while (matcher.find()) {
				String uid = matcher.group(1);
				matcher.appendReplacement(result, "hlink://" + this.getRepresentationId(uid));
			}
			// appendTail copies the text after the last match; without it everything after the
			// final link would be lost.
			matcher.appendTail(result);
			description = result.toString();

			// and sanitize html
			description = this.htmlSanitizer.sanitizeHTML(description);

			return description;
		}

		/**
		 * Intrinsic settings take precedence. A key that is absent, or mapped to null, falls
		 * through to the derived settings, and the result is null when derived data is missing or
		 * lacks the key.
		 */
		private Object getProp(String name, ModelObjectSnapshot someMOSnapshot) {
			return Optional.ofNullable(someMOSnapshot.getIntrinsic()
				.getStructuralFeatureSettings()
				.get(name))
				.orElseGet(() -> Optional.ofNullable(someMOSnapshot.getDerived())
					.map(derived -> derived.getStructuralFeatureSettings().get(name))
					.orElse(null));
		}

		private String getRepresentationId(String uid) {
			return uid;
		}

	}

}
