/*
 * Contract that maps a namespace URI to a metamodel and a model prefix to a metamodel id.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;

import java.util.Optional;

public interface IModelMappingResolver {

	Optional<MetamodelDTO> resolveNsPrefix(String nsURI);

	Optional<Long> resolveMetamodelIdForModelPrefix(String nsPrefix);

}
