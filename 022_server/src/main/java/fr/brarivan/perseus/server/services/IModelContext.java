package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MStructuralFeatureDTO;

import java.util.Map;
import java.util.Optional;

public interface IModelContext {

	Optional<MClassifierDTO> resolve(PName classifierId);

	
	/**
	 * Keyed by feature name, for the metaclass with the given storage id.
	 */
	Map<String, MStructuralFeatureDTO> getAllStructuralFeatures(long metaclassMongoId);

}
