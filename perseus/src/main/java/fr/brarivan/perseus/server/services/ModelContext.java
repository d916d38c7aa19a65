/*
 * Resolves prefixed names to classifiers through one model's metamodel mappings, and caches the
 * full structural feature map of each metaclass, inherited features included. resolve tries the
 * prefix first as a metamodel namespace prefix, then as a model mapping prefix whose metamodel id
 * is looked up in the registry. getAllStructuralFeatures fills the shared cache on first request
 * for an id. It walks the superclasses through resolve and getAllStructuralFeatures, so every
 * ancestor's map is cached along the way, and the metaclass's own features are added last.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-memory cache of structural features for meta-classes.
 */
public class ModelContext implements IModelContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelContext.class);

    private final IMetamodelRegistry metamodelRegistry;

    private final IMetaclassRegistry metaclassRegistry;

    private final IModelMappingResolver modelMappingResolver;

    /**
     * Keyed by metaclass uid, with each value a name-to-feature map in insertion order. Each
     * single call on the synchronized wrapper is atomic.
     */
    private final Map<Long, Map<String, AbstractMStructuralFeatureDTO>> sfMapsByClassifierId = Collections.synchronizedMap(new LinkedHashMap<>());

    public ModelContext(IMetamodelRegistry metamodelRegistry, IMetaclassRegistry metaclassRegistry, IModelMappingResolver modelMappingResolver) {
        this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
        this.metaclassRegistry = Objects.requireNonNull(metaclassRegistry);
        this.modelMappingResolver = Objects.requireNonNull(modelMappingResolver);
    }

    @Override
    public Optional<AbstractMClassifierDTO> resolve(PName pName) {
        // A namespace prefix match wins; the model mapping route runs only when it fails, and null
        // means neither route found a metamodel.
        var mmDTO = this.modelMappingResolver.resolveNsPrefix(pName.getPrefix()).orElseGet(() -> this.modelMappingResolver.resolveMetamodelIdForModelPrefix(pName.getPrefix()).flatMap(this.metamodelRegistry::getMetamodelByID).orElse(null));

        // Empty when no metamodel was found or the metamodel has no classifier under that name.
        return Optional.ofNullable(mmDTO).map(dto -> dto.getClassifiers().get(pName.getName()));
    }

    @Override
    public Map<String, AbstractMStructuralFeatureDTO> getAllStructuralFeatures(long metaclassId) {
        // Two threads may both load the same id, but putIfAbsent keeps whichever map was stored
        // first, and get hands that same map to both callers.
        if (!sfMapsByClassifierId.containsKey(metaclassId)) {
            // creating the structural feature map can be expensive, so we want to minimize
            // contention yet ensure that we correctly store it at most once
            var allStructuralFeatures = this.loadAllStructuralFeatures(metaclassId);
            sfMapsByClassifierId.putIfAbsent(metaclassId, allStructuralFeatures);
        }
        return sfMapsByClassifierId.get(metaclassId);
    }

    private Map<String, AbstractMStructuralFeatureDTO> loadAllStructuralFeatures(long metaclassId) {
        Map<String, AbstractMStructuralFeatureDTO> result;

        MetaclassDTO metaclassDTO = this.metaclassRegistry.getMetaclassByUid(metaclassId).orElse(null);

        if (metaclassDTO != null) {
            result = this.loadAllStructuralFeatures(metaclassDTO);
        } else {
            // An unknown id yields an empty map, which is cached like any other result.
            LOGGER.warn(String.format("Meta-class with ID %d it not present in the meta-model registry.", metaclassId));
            result = new LinkedHashMap<>();
        }

        return result;
    }

    private Map<String, AbstractMStructuralFeatureDTO> loadAllStructuralFeatures(MetaclassDTO metaclassDTO) {
        Map<String, AbstractMStructuralFeatureDTO> result = new LinkedHashMap<>();

        // Superclasses that do not resolve, or resolve to a non-metaclass classifier, add nothing.
        if (!metaclassDTO.getSuperClasses().isEmpty()) {
            for (PName superClassPName : metaclassDTO.getSuperClasses()) {
                this.resolve(superClassPName).filter(MetaclassDTO.class::isInstance).map(MetaclassDTO.class::cast)
                        .ifPresent(superclassDTO -> {
                            // When two superclasses define the same feature name, the one listed
                            // later overwrites the earlier entry.
                            result.putAll(this.getAllStructuralFeatures(superclassDTO.getUid()));
                        });
            }
        }

        Map<String, AbstractMStructuralFeatureDTO> structuralFeatures = metaclassDTO.getStructuralFeatures();
        // Own features go in last, so they override inherited ones of the same name: if superclass
        // A has "name" and this metaclass also declares "name", this metaclass's entry is kept.
        result.putAll(structuralFeatures);
        return result;
    }
}
