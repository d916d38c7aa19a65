package fr.brarivan.perseus.server.model.domain.mappings;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context to process a {@link ModelSnapshot}.
 */
public class ModelSnapshotContext {
	private final static Logger LOG = LoggerFactory.getLogger(ModelSnapshotContext.class);

	/**
	 * Metamodel registry.
	 */
	private final IMetamodelRegistry metamodelRegistry;

	/**
	 * Meta-class registry.
	 */
	private final IMetaclassRegistry metaclassRegistry;

	/**
	 * Map of {@link MetamodelDTO}, from their NsUri.
	 */
	private final Map<String, MetamodelDTO> metamodelsByNsUri;

	/**
	 * Map of {@link MetamodelDTO}, from their NsPrefix.
	 */
	private final Map<String, MetamodelDTO> metamodelsByPrefix;

	/**
	 * Map of structural features by meta-class DTO id.
	 */
	private final Map<Long, Map<String, AbstractMStructuralFeatureDTO>> sfMapsByClassifierId;

	/**
	 * Constructor with registries.
	 * 
	 * @param modelSnapshot
	 * @param metamodelRegistry
	 * @param metaclassRegistry
	 */
	public ModelSnapshotContext(ModelSnapshot modelSnapshot, IMetamodelRegistry metamodelRegistry,
			IMetaclassRegistry metaclassRegistry) {
		// Synchronized so concurrent callers of getAllStructuralFeatures can share one cache; each
		// get and put is atomic, but the check-then-load sequence is not.
		sfMapsByClassifierId = Collections.synchronizedMap(new LinkedHashMap<>());
		this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
		this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);

		// Meta-models of the snapshot that are known to the registry, by nsUri.
		this.metamodelsByNsUri = modelSnapshot.intrinsic().getMetamodels().values().stream()
				.map(info -> this.metamodelRegistry.getMetamodelByHash(info.getHash())).filter(Optional::isPresent)
				.map(Optional::get).collect(Collectors.toMap(MetamodelDTO::getUri, mm -> mm));

		// Indexes for prefixes.
		this.metamodelsByPrefix = metamodelsByNsUri.values().stream()
				.collect(Collectors.toMap(MetamodelDTO::getNsPrefix, mm -> mm));
	}

	/**
	 * Resolve a meta-model nsUri, from the persisted meta-models.
	 * 
	 * @param nsUri Namespace URI.
	 * @return The meta-model
	 */
	public Optional<MetamodelDTO> resolveNsUri(String nsUri) {
		return Optional.ofNullable(metamodelsByNsUri.get(nsUri));
	}

	/**
	 * Resolve a classifier, using the persisted meta-models.
	 * 
	 * @param pName PName: Prefix:Name. The prefix must be of a meta-model present in the persisted meta-models.
	 * @return The resolved classifier.
	 */
	public Optional<AbstractMClassifierDTO> resolve(PName pName) {
		// Empty when the prefix is unknown or the meta-model has no classifier with that name,
		// since map turns a null lookup into empty.
		return Optional.ofNullable(metamodelsByPrefix.get(pName.getPrefix()))
				.map(dto -> dto.getClassifiers().get(pName.getName()));
	}

	/**
	 * Resolve a classifier, using the persisted meta-models.
	 * 
	 * @param mcQName MetaclassQName.
	 * @return The resolved meta-class.
	 */
	public Optional<MetaclassDTO> resolve(MetaclassQName mcQName) {
		// Keyed by nsUri rather than prefix; a classifier that exists but is not a MetaclassDTO
		// also yields empty.
		return Optional.ofNullable(metamodelsByNsUri.get(mcQName.nsUri()))
				.map(dto -> dto.getClassifiers().get(mcQName.name())).filter(MetaclassDTO.class::isInstance)
				.map(MetaclassDTO.class::cast);
	}

	/**
	 * Get all the structural features, directly and indirectly owned, of a meta-class.
	 * 
	 * @param metaclassId Meta-class id.
	 * @return All structural features.
	 */
	public Map<String, AbstractMStructuralFeatureDTO> getAllStructuralFeatures(long metaclassId) {
		// Two threads may both miss and both load; putIfAbsent keeps the first result, so callers
		// always see one shared map per id.
		if (!sfMapsByClassifierId.containsKey(metaclassId)) {
			final Map<String, AbstractMStructuralFeatureDTO> allStructuralFeatures = loadAllStructuralFeatures(metaclassId);
			sfMapsByClassifierId.putIfAbsent(metaclassId, allStructuralFeatures);
		}
		// Never null here: the entry was present or was just inserted, and entries are never
		// removed.
		return sfMapsByClassifierId.get(metaclassId);
	}

	/**
	 * Load all the structural features of a meta-class.
	 * 
	 * @param metaclassId Meta-class id.
	 * @return All structural features of the meta-class.
	 */
	private Map<String, AbstractMStructuralFeatureDTO> loadAllStructuralFeatures(long metaclassId) {
		Map<String, AbstractMStructuralFeatureDTO> result;
		// An id unknown to the registry is cached as an empty map, so the warning is logged at
		// most once per id in the usual case.
		final Optional<MetaclassDTO> metaclassDTO = metaclassRegistry.getMetaclassByUid(metaclassId);
		if (metaclassDTO.isPresent()) {
			result = loadAllStructuralFeatures(metaclassDTO.get());
		} else {
			LOG.warn(String.format("Meta-class with ID %d it not present in the meta-model registry.", metaclassId));
			result = new LinkedHashMap<>();
		}
		return result;
	}

	/**
	 * Load all the structural features of a meta-class.
	 * 
	 * @param metaclassDTO Meta-class DTO.
	 * @return All structural features of the meta-class.
	 */
	private Map<String, AbstractMStructuralFeatureDTO> loadAllStructuralFeatures(MetaclassDTO metaclassDTO) {
		// LinkedHashMap keeps inherited features first, in superclass order, then own features.
		Map<String, AbstractMStructuralFeatureDTO> result = new LinkedHashMap<>();

		if (!metaclassDTO.getSuperClasses().isEmpty()) {
			// Recurses through getAllStructuralFeatures, so each superclass map is cached too. A
			// cycle in the superclass graph would recurse without end, since nothing is cached
			// until loading finishes.
			for (final PName superClassPName : metaclassDTO.getSuperClasses()) {
				// Superclasses whose prefix is not among the snapshot meta-models, or that are not
				// meta-classes, are skipped without warning.
				resolve(superClassPName).filter(MetaclassDTO.class::isInstance).map(MetaclassDTO.class::cast)
						.ifPresent(superclassDTO -> result.putAll(getAllStructuralFeatures(superclassDTO.getUid())));
			}
		}

		Map<String, AbstractMStructuralFeatureDTO> structuralFeatures = metaclassDTO.getStructuralFeatures();
		// Put last so an own feature replaces an inherited one of the same name; among
		// superclasses, a later one wins.
		result.putAll(structuralFeatures);
		return result;
	}
}
