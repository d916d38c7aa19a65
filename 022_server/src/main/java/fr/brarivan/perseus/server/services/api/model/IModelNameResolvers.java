package fr.brarivan.perseus.server.services.api.model;

import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MFeatureDTO;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;

/**
 * Provides the name resolvers for a given model.
 */
public interface IModelNameResolvers {

	/**
	 * Resolver for names in the model itself, as opposed to getMetamodelNameResolver.
	 */
	INameResolver<MClassifierDTO, MFeatureDTO> getNameResolver();
	
	INameResolver<MClassifierDTO, MFeatureDTO> getMetamodelNameResolver();
	
}
