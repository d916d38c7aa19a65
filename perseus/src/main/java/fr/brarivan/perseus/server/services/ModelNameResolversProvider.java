/*
 * Spring component that builds a name-resolvers object for a given model, sharing the injected
 * metamodel registry.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.services.api.model.IModelNameResolvers;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class ModelNameResolversProvider {

    private final IMetamodelRegistry mmRegistry;

    public ModelNameResolversProvider(IMetamodelRegistry mmRegistry) {
        this.mmRegistry = Objects.requireNonNull(mmRegistry);
    }

    /**
     * Returns a new instance on each call; nothing is cached between models.
     */
    public IModelNameResolvers get(IModel model) {
        return new ModelNameResolvers(model, mmRegistry);
    }
}
