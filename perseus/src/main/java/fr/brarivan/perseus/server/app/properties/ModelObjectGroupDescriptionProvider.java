/*
 * Builds the Sirius form group that shows the properties of the selected element, which is either
 * a live ModelObjectNode or a ModelObjectSnapshotNode recorded at a commit. The group's semantic
 * elements provider stores lookup results (model context, commit, model snapshot and snapshot
 * context) in the VariableManager, and the snapshot iterable providers read them back from there.
 * Nested if-descriptions choose a branch by the type of SELF, then by whether a property mapping
 * exists for its metaclass. Each branch's for-description iterates over either the mapped
 * structural features in mapping order or every feature except name, id and description, and
 * passes each one to the widget if-descriptions from the two injected providers.
 */
package fr.brarivan.perseus.server.app.properties;

import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.model.domain.mappings.ModelSnapshotContext;
import fr.brarivan.perseus.server.services.IModelContext;
import fr.brarivan.perseus.server.services.api.dto.model.ModelObjectNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshotNode;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelSnapshotSearchService;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.sirius.components.core.api.IIdentityService;
import org.eclipse.sirius.components.forms.description.ForDescription;
import org.eclipse.sirius.components.forms.description.GroupDescription;
import org.eclipse.sirius.components.forms.description.IfDescription;
import org.eclipse.sirius.components.representations.VariableManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class ModelObjectGroupDescriptionProvider {

	/**
	 * Variable keys are public so other classes can read and write the same VariableManager
	 * entries; the commit, snapshot and snapshot-context keys are filled in by the semantic
	 * elements provider below.
	 */
	public static final String VAR_COMMIT = "commit";

	public static final String VAR_MODEL_SNAPSHOT = "modelSnapshot";

	public static final String VAR_MODEL_SNAPSHOT_CONTEXT = "modelSnapshotContext";

	/**
	 * Name of the loop variable under which each for-description exposes the current structural
	 * feature to its nested controls.
	 */
	public static final String STRUCTURAL_FEATURE = "structuralFeature";

	private static final Logger LOG = LoggerFactory.getLogger(ModelObjectGroupDescriptionProvider.class);

	/**
	 * Maps a model id to its IModelContext; it is called again wherever a context is needed rather
	 * than cached here.
	 */
	private final Function<Long, IModelContext> modelContextProvider;

	private final MessageSourceAccessor modelAppMessageSourceAccessor;

	private final IIdentityService identityService;

	private final IMetamodelRegistry mmRegistry;

	private final IMetaclassRegistry metaclassRegistry;

	/**
	 * Gives every control the identity-service id of SELF as its target object id, or null when
	 * SELF is absent.
	 */
	private final Function<VariableManager, String> semanticTargetIdProvider;

	private final PropertyMappingsDefinition propertyMappingsDefinition;

	private final ICommitSearchService commitSearchService;

	private final IModelSnapshotSearchService modelSnapshotSearchService;

	private final ModelObjectNodeStructuralFeaturesIfDescriptionProvider nodeStructuralFeaturesIfDescriptionProvider;

	private final ModelObjectSnapshotStructuralFeaturesIfDescriptionProvider snapshotStructuralFeaturesIfDescriptionProvider;

	public ModelObjectGroupDescriptionProvider(Function<Long, IModelContext> modelContextProvider,
			IIdentityService identityService, PropertyMappingsDefinition propertyMappingsDefinition,
			IMetamodelRegistry mmRegistry, IMetaclassRegistry metaclassRegistry,
			ICommitSearchService commitSearchService, IModelSnapshotSearchService modelSnapshotSearchService,
			@Qualifier("modelAppMessageSourceAccessor") MessageSourceAccessor msgAccessor,
			ModelObjectNodeStructuralFeaturesIfDescriptionProvider nodeStructuralFeaturesIfDescriptionProvider,
			ModelObjectSnapshotStructuralFeaturesIfDescriptionProvider snapshotStructuralFeaturesIfDescriptionProvider) {
		this.modelContextProvider = Objects.requireNonNull(modelContextProvider);
		this.identityService = Objects.requireNonNull(identityService);
		this.propertyMappingsDefinition = Objects.requireNonNull(propertyMappingsDefinition);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
		this.modelAppMessageSourceAccessor = Objects.requireNonNull(msgAccessor);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.modelSnapshotSearchService = Objects.requireNonNull(modelSnapshotSearchService);
		this.nodeStructuralFeaturesIfDescriptionProvider = Objects.requireNonNull(nodeStructuralFeaturesIfDescriptionProvider);
		this.snapshotStructuralFeaturesIfDescriptionProvider = Objects.requireNonNull(snapshotStructuralFeaturesIfDescriptionProvider);
		this.semanticTargetIdProvider = variableManager -> variableManager.get(VariableManager.SELF, Object.class)
				.map(identityService::getId).orElse(null);
	}

	/**
	 * False when SELF is not a ModelObjectNode, when the registry has no metaclass for its uid, or
	 * when no mapping is defined for that metaclass; the HasMapping branch relies on a true result
	 * to guarantee a resolvable metaclass.
	 */
	private boolean nodeHasPropertyMapping(VariableManager vm) {
		return vm.get(VariableManager.SELF, ModelObjectNode.class).map(ModelObjectNode::getMetaclassId)
				.map(mcId -> this.metaclassRegistry.getMetaclassByUid(mcId))
				.map(mc -> mc.isPresent() && this.propertyMappingsDefinition.hasMapping(mc.get())).orElse(Boolean.FALSE);
	}

	/**
	 * Unlike the node check, this passes the snapshot's qualified metaclass name straight to the
	 * mapping definition, without resolving a MetaclassDTO first.
	 */
	private boolean snapshotHasPropertyMapping(VariableManager vm) {
		return vm
				.get(VariableManager.SELF, ModelObjectSnapshotNode.class)
				.map(snapshot -> snapshot.snapshot().getIntrinsic().getMetaclass())
				.map(metaclassQName -> this.propertyMappingsDefinition.hasMapping(metaclassQName))
				.orElse(Boolean.FALSE);
	}

	/**
	 * @return the {@link GroupDescription} showing the properties of the selected model object
	 *         or model object snapshot.
	 */
	public GroupDescription getModelObjectGroupDescription() {
		// The id is the same constant for every selection, so it never depends on which element is
		// shown.
		return GroupDescription.newGroupDescription("ModelObjectGroupID").idProvider(variableManager -> {
			return "Model Object Properties";
		}).labelProvider(variableManager -> {
			return modelAppMessageSourceAccessor.getMessage("props.group.mo.label");
		}).semanticElementsProvider(variableManager -> {
			// SELF is read raw from the map, so an element of any other type is still returned as
			// the single semantic element, and no variables are added for it.
			Object self = variableManager.getVariables().get(VariableManager.SELF);
			if (self instanceof ModelObjectNode mon) {
				variableManager.put("modelContext", this.modelContextProvider.apply(mon.getModelId()));
			} else if (self instanceof ModelObjectSnapshotNode imos) {
				// Each later step runs only if the previous one found something: no commit means
				// no snapshot lookup, and no snapshot means neither snapshot variable is set,
				// which makes both snapshot iterable providers return empty lists.
				commitSearchService.findCommit(imos.model().id().getProjectId(), imos.model().commitId())
						.ifPresent(commit -> {

							variableManager.put(VAR_COMMIT, commit);
							modelSnapshotSearchService.findModelSnapshot(imos.model().id(), commit).ifPresent(
									modelSnapshot -> {

										variableManager.put(VAR_MODEL_SNAPSHOT, modelSnapshot);
										// The context is built from the snapshot together with
										// both registries so that structural features can later be
										// resolved by metaclass uid for that snapshot.
										variableManager.put(VAR_MODEL_SNAPSHOT_CONTEXT,
												new ModelSnapshotContext(modelSnapshot, this.mmRegistry, this.metaclassRegistry));
									});
						});
			}

			return Collections.singletonList(self);
		}).controlDescriptions(
				List.of(IfDescription.newIfDescription("IsModelObjectNode").predicate(vm -> {
					return vm.get(VariableManager.SELF, ModelObjectNode.class).isPresent();
				}).controlDescriptions(List.of(IfDescription.newIfDescription("HasMapping")
						.predicate(this::nodeHasPropertyMapping).controlDescriptions(List.of(
							ForDescription.newForDescription("forEachMapping").targetObjectIdProvider(semanticTargetIdProvider)
									.iterator(STRUCTURAL_FEATURE).iterableProvider(this::getMappedStructuralFeatures).controlDescriptions(
											nodeStructuralFeaturesIfDescriptionProvider.getIfDescriptions()).build()
						)).targetObjectIdProvider(semanticTargetIdProvider).build(),
						IfDescription.newIfDescription("HasNoMapping").predicate(vm -> !this.nodeHasPropertyMapping(vm))
								.controlDescriptions(List.of(
									ForDescription.newForDescription("forEachSF").targetObjectIdProvider(semanticTargetIdProvider)
											.iterator(STRUCTURAL_FEATURE).iterableProvider(this::getDefaultStructuralFeatures).controlDescriptions(
													nodeStructuralFeaturesIfDescriptionProvider.getIfDescriptions()).build()
						)).targetObjectIdProvider(semanticTargetIdProvider).build())).targetObjectIdProvider(semanticTargetIdProvider)
						.build(),
							IfDescription.newIfDescription("IsSnapshot").predicate(vm -> {
								return vm.get(VariableManager.SELF, ModelObjectSnapshotNode.class).isPresent();
							}).controlDescriptions(
									List.of(IfDescription.newIfDescription("HasMapping")
											.predicate(this::snapshotHasPropertyMapping).controlDescriptions(List.of(
												ForDescription.newForDescription("forEachMapping").targetObjectIdProvider(semanticTargetIdProvider)
														.iterator(
														STRUCTURAL_FEATURE).iterableProvider(this::getMappedStructuralFeaturesInSnapshot).controlDescriptions(
																snapshotStructuralFeaturesIfDescriptionProvider.getIfDescriptions()).build()
						)).targetObjectIdProvider(semanticTargetIdProvider).build(),
										IfDescription.newIfDescription("HasNoMapping").predicate(vm -> !this.snapshotHasPropertyMapping(vm))
												.controlDescriptions(List.of(
													ForDescription.newForDescription("forEachSF").targetObjectIdProvider(semanticTargetIdProvider)
															.iterator(STRUCTURAL_FEATURE).iterableProvider(this::getDefaultStructuralFeaturesInSnapshot).controlDescriptions(
																	snapshotStructuralFeaturesIfDescriptionProvider.getIfDescriptions()).build()
									)).targetObjectIdProvider(semanticTargetIdProvider).build())).targetObjectIdProvider(semanticTargetIdProvider)
											.build()))
				.build();
	}

	/**
	 * Precondition: SELF must be a ModelObjectNode whose metaclass uid resolves in the registry,
	 * otherwise the get() throws; the HasMapping predicate checks exactly this before the loop
	 * runs.
	 */
	private List<Object> getMappedStructuralFeatures(VariableManager variableManager) {
		MetaclassDTO metaclass = variableManager.get(VariableManager.SELF, ModelObjectNode.class)
				.map(ModelObjectNode::getMetaclassId).flatMap(mcId -> this.metaclassRegistry.getMetaclassByUid(mcId))
				.get();

		List<WidgetMapping> widgetMappings = this.propertyMappingsDefinition.getMappings(metaclass);
		// Publishes the mappings so the nested widget controls can read them during the same
		// render.
		variableManager.put("widgetMappings", widgetMappings);
		ModelObjectNode self = variableManager.get(VariableManager.SELF, ModelObjectNode.class).get();
		IModelContext modelContext = this.modelContextProvider.apply(self.getModelId());
		Map<String, AbstractMStructuralFeatureDTO> structuralFeatures = modelContext
				.getAllStructuralFeatures(self.getMetaclassId());

		List<Object> objects = new ArrayList<>();
		// The result keeps mapping order and drops any mapping whose name has no matching feature.
		// For example, mappings [name, size] against features {name, color} return only the name
		// feature and log one warning for size.
		for (Iterator<WidgetMapping> iterator = widgetMappings.iterator(); iterator.hasNext();) {
			WidgetMapping next = iterator.next();
			AbstractMStructuralFeatureDTO sf = structuralFeatures.get(next.name());
			if (sf != null) {
				objects.add(sf);
			} else {
				LOG.warn(String.format("Invalid mapping for structural feature %s on meta-class %s", next.name(),
						metaclass.getName()));
			}
		}
		return objects;
	}


	/**
	 * Picks the first metamodel recorded in the snapshot whose nsURI matches the qualified name,
	 * loads it from the registry by its recorded hash, and looks up the classifier by simple name.
	 * If any step finds nothing, or the classifier is not a MetaclassDTO, it returns
	 * MetaclassDTO.unknown() instead of empty.
	 */
	private MetaclassDTO getMetaclass(ModelSnapshot modelSnapshot, MetaclassQName metaclassQName) {
		return modelSnapshot.intrinsic().getMetamodels().values().stream()
			.filter(info -> info.getNsURI().equals(metaclassQName.nsUri()))
			.findFirst()
			.flatMap(mmInfo -> mmRegistry.getMetamodelByHash(mmInfo.getHash()))
			.map(mmDTO -> mmDTO.getClassifiers().get(metaclassQName.name()))
			.filter(MetaclassDTO.class::isInstance)
			.map(MetaclassDTO.class::cast)
			.orElseGet(MetaclassDTO::unknown);
	}

	/**
	 * Needs SELF plus both variables stored by the semantic elements provider; if any of the three
	 * is missing it returns an empty list, so the loop renders no controls.
	 */
	private List<Object> getMappedStructuralFeaturesInSnapshot(VariableManager variableManager) {
		Optional<ModelObjectSnapshotNode> optSelf = variableManager.get(VariableManager.SELF,
				ModelObjectSnapshotNode.class);
		Optional<ModelSnapshot> optModelSnapshot = variableManager.get(VAR_MODEL_SNAPSHOT,
				ModelSnapshot.class);
		Optional<ModelSnapshotContext> optSnapshotContext = variableManager.get(VAR_MODEL_SNAPSHOT_CONTEXT,
				ModelSnapshotContext.class);

		if (optSelf.isPresent() && optModelSnapshot.isPresent() && optSnapshotContext.isPresent()) {
			ModelObjectSnapshotNode self = optSelf.get();
			ModelSnapshot modelSnapshot = optModelSnapshot.get();
			ModelSnapshotContext snapshotContext = optSnapshotContext.get();

			MetaclassQName mcQName = self.snapshot().getIntrinsic().getMetaclass();
			// The metaclass may be the unknown placeholder, and its uid is still passed on to the
			// mapping and feature lookups below.
			MetaclassDTO metaclass = getMetaclass(modelSnapshot, mcQName);

			List<WidgetMapping> widgetMappings = this.propertyMappingsDefinition.getMappings(metaclass);
			variableManager.put("widgetMappings", widgetMappings);

			Map<String, AbstractMStructuralFeatureDTO> structuralFeatures = snapshotContext
					.getAllStructuralFeatures(metaclass.getUid());

			List<Object> objects = new ArrayList<>();
			// Same filtering as for live nodes: features are returned in mapping order, and a
			// mapping name missing from the snapshot's features is skipped with a warning.
			for (Iterator<WidgetMapping> iterator = widgetMappings.iterator(); iterator.hasNext();) {
				WidgetMapping next = iterator.next();
				AbstractMStructuralFeatureDTO sf = structuralFeatures.get(next.name());
				if (sf != null) {
					objects.add(sf);
				} else {
					LOG.warn(String.format("Invalid mapping for structural feature %s on meta-class %s", next.name(),
							metaclass.getName()));
				}
			}
			return objects;
		}

		return List.of();
	}

	/**
	 * Returns every feature of the node's metaclass except name, id and description. For example,
	 * features {id, name, size} yield [size]. The result is an empty list when SELF is not a
	 * ModelObjectNode.
	 */
	private List<Object> getDefaultStructuralFeatures(VariableManager variableManager) {
		Object self = variableManager.getVariables().get(VariableManager.SELF);
		if (self instanceof ModelObjectNode node) {
			IModelContext modelContext = this.modelContextProvider.apply(node.getModelId());
			return modelContext.getAllStructuralFeatures(node.getMetaclassId()).values().stream()
					.filter(this::includeInDefaultProperties).map(Object.class::cast).toList();
		}
		return List.of();
	}

	/**
	 * Mirrors the live-node default list, but resolves the metaclass through the snapshot's
	 * metamodels and its features through the stored snapshot context; it returns empty when any
	 * required variable is missing.
	 */
	private List<Object> getDefaultStructuralFeaturesInSnapshot(VariableManager variableManager) {

		Optional<ModelObjectSnapshotNode> optSelf = variableManager.get(VariableManager.SELF,
				ModelObjectSnapshotNode.class);
		Optional<ModelSnapshot> optModelSnapshot = variableManager.get(VAR_MODEL_SNAPSHOT,
				ModelSnapshot.class);
		Optional<ModelSnapshotContext> optSnapshotContext = variableManager.get(VAR_MODEL_SNAPSHOT_CONTEXT,
				ModelSnapshotContext.class);

		if (optSelf.isPresent() && optModelSnapshot.isPresent() && optSnapshotContext.isPresent()) {
			ModelObjectSnapshotNode self = optSelf.get();
			ModelSnapshot modelSnapshot = optModelSnapshot.get();
			ModelSnapshotContext snapshotContext = optSnapshotContext.get();

			MetaclassQName mcQName = self.snapshot().getIntrinsic().getMetaclass();
			MetaclassDTO metaclass = getMetaclass(modelSnapshot, mcQName);

			return snapshotContext
						.getAllStructuralFeatures(metaclass.getUid())
						.values()
						.stream()
						.filter(this::includeInDefaultProperties)
						.map(Object.class::cast)
						.toList();
		}

		return List.of();
	}

	/**
	 * Each literal is the receiver of equals, so a feature with a null name is kept rather than
	 * causing an exception.
	 */
	private boolean includeInDefaultProperties(AbstractMStructuralFeatureDTO sf) {
		return !"name".equals(sf.getName()) && !"id".equals(sf.getName()) && !"description".equals(sf.getName());
	}

}
