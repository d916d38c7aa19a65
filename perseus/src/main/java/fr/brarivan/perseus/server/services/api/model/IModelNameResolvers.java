/*
 * Exposes two name resolvers over classifier and feature DTOs, one for the model itself and one
 * for its metamodel.
 */
package fr.brarivan.perseus.server.services.api.model;

import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMFeatureDTO;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;

/**
 * Provides the name resolvers for a given model.
 */
public interface IModelNameResolvers {

	INameResolver<AbstractMClassifierDTO, AbstractMFeatureDTO> getNameResolver();
	
	INameResolver<AbstractMClassifierDTO, AbstractMFeatureDTO> getMetamodelNameResolver();
	
}
