/*
 * Contract to resolve a classifier by PName and to list the structural features of a metaclass id
 * in a map keyed by string.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;

import java.util.Map;
import java.util.Optional;

public interface IModelContext {

	Optional<AbstractMClassifierDTO> resolve(PName classifierId);

	
	Map<String, AbstractMStructuralFeatureDTO> getAllStructuralFeatures(long metaclassId);

}
