/*
 * Gives lookups over one model's metamodel mappings. On the first call it loads the model by id
 * and builds a map from namespace prefix to metamodel for each mapped metamodel found in the
 * registry. resolveNsPrefix reads that map. resolveMetamodelIdForModelPrefix reads the model's own
 * mapping map, which is keyed by mapping prefix.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IMetamodelMapping;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Mapping resolver that caches all metamodels mapped to a given model.
 *
 */
public class ModelMappingResolver implements IModelMappingResolver {
    private final long modelId;
    private final IModelRepository modelRepository;
    private final IMetamodelRegistry metamodelRegistry;
    /**
     * Null until the first lookup, and serves as the loaded flag for init.
     */
    private IModel model;
    private Map<String, MetamodelDTO> metamodelsByPrefix;

    public ModelMappingResolver(long modelId, IModelRepository modelRepository, IMetamodelRegistry metamodelRegistry) {
        this.modelId = modelId;
        this.modelRepository = Objects.requireNonNull(modelRepository);
        this.metamodelRegistry = Objects.requireNonNull(metamodelRegistry);
    }

    @Override
    public Optional<MetamodelDTO> resolveNsPrefix(String prefix) {
        this.init();
        return Optional.ofNullable(metamodelsByPrefix.get(prefix));
    }

    @Override
    public Optional<Long> resolveMetamodelIdForModelPrefix(String prefix) {
        this.init();
        // Returns only the metamodel uid; callers fetch the DTO from the registry themselves.
        return Optional.ofNullable(this.getMappings().get(prefix)).map(IMetamodelMapping::getMetamodelUid);
    }

    private Map<String, IMetamodelMapping> getMappings() {
        this.init();
        return this.model.getMappings();
    }

    private void init() {
        if (this.model == null) {
            this.loadModel();
        }
    }

    private void loadModel() {
        // Optional.get throws NoSuchElementException on the first lookup if no model exists with
        // this id.
        this.model = this.modelRepository.findById(modelId).get();

        this.metamodelsByPrefix = new LinkedHashMap<>(this.model.getMappings().size());
        for (IMetamodelMapping mmm : this.model.getMappings().values()) {
            // Mappings whose metamodel is absent from the registry are skipped. If two metamodels
            // share a namespace prefix, putIfAbsent keeps the first in mapping iteration order.
            this.metamodelRegistry.getMetamodelByID(mmm.getMetamodelUid()).ifPresent(mmDTO -> this.metamodelsByPrefix.putIfAbsent(mmDTO.getNsPrefix(), mmDTO));
        }
    }
}
