/*
 * Turns one model's table of prefix-to-metamodel mappings into name resolvers backed by the
 * metamodel registry. getNameResolver keeps each prefix with its metamodel UID, so names are
 * looked up by the prefix the model uses. getMetamodelNameResolver instead loads every mapped
 * metamodel from the registry up front and passes the list on without prefixes. Each call captures
 * the mappings as they stand at that moment.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IMetamodelMapping;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.MappingBasedNameResolver;
import fr.brarivan.perseus.server.meta.services.MetamodelNameResolver;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;
import fr.brarivan.perseus.server.services.api.model.IModelNameResolvers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds name resolvers from a model's metamodel mappings, reading the mappings again on each
 * call.
 */
public class ModelNameResolvers implements IModelNameResolvers {

    private final IModel model;

    private final IMetamodelRegistry mmRegistry;

    public ModelNameResolvers(IModel model, IMetamodelRegistry mmRegistry) {
        this.model = Objects.requireNonNull(model);
        this.mmRegistry = Objects.requireNonNull(mmRegistry);
    }

    @Override
    public INameResolver<AbstractMClassifierDTO, AbstractMFeatureDTO> getNameResolver() {
        Map<String, IMetamodelMapping> mappings = model.getMappings();
        Map<String, Long> mmUidsByPrefix = new LinkedHashMap<>();
        // Reduces each mapping to its metamodel UID, keeping the mapping order and keys.
        mappings.entrySet().stream().forEach(e -> mmUidsByPrefix.put(e.getKey(), e.getValue().getMetamodelUid()));
        // The resolver gets a newly built map, so later changes to the model's mappings do not
        // reach it; a model with no mappings gives a resolver with no prefixes.
        return new MappingBasedNameResolver(mmUidsByPrefix, mmRegistry);
    }

    @Override
    public INameResolver<AbstractMClassifierDTO, AbstractMFeatureDTO> getMetamodelNameResolver() {
        // Unlike getNameResolver, the prefixes are dropped here, and two prefixes mapped to the
        // same metamodel UID put that metamodel in the list twice.
        Map<String, IMetamodelMapping> mappings = model.getMappings();

        // Throws NoSuchElementException when a mapped metamodel is missing from the registry.
        List<MetamodelDTO> knownMetamodels = mappings.values().stream().map(IMetamodelMapping::getMetamodelUid).map(mmUid -> mmRegistry.getMetamodelByID(mmUid).get()).toList();

        return new MetamodelNameResolver(knownMetamodels);
    }

}
