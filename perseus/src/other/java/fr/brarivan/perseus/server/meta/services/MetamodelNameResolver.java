/*
 * Resolves prefixed classifier names and feature references against a fixed list of metamodel DTOs
 * indexed by namespace prefix. A name resolves to the classifier of that name in the metamodel
 * whose prefix matches. A reference resolves its classifier first, then finds a structural feature
 * for a metaclass or a matching literal for an enumeration.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MetamodelNameResolver implements INameResolver<MClassifierDTO, MFeatureDTO> {

	private final Map<String, MetamodelDTO> knownMetamodels;
	
	public MetamodelNameResolver(List<MetamodelDTO> knownMetamodels) {
		// The index is built once here. Two metamodels with the same prefix make Collectors.toMap
		// throw IllegalStateException.
		this.knownMetamodels = knownMetamodels.stream()
				.collect(Collectors.toMap(MetamodelDTO::getNsPrefix, Function.identity()));
	}

	@Override
	public Optional<MClassifierDTO> resolve(PName pName) {
		String prefix = pName.getPrefix();
		return findMetamodel(prefix).map(mmDTO -> mmDTO.getClassifiers().get(pName.getName()));
	}
	
	protected Optional<MetamodelDTO> findMetamodel(String prefix) {
		return Optional.ofNullable(knownMetamodels.get(prefix));
	}

	@Override
	public Optional<MFeatureDTO> resolve(RefName refName) {
		// Optional.map turns a null result into an empty Optional; this happens for an unknown
		// feature, no matching literal, or any other classifier kind.
		return resolve(refName.getClassifierPName()).map(classifierDTO -> {
			MFeatureDTO result = null;
			if (classifierDTO instanceof MetaclassDTO) {
				result = ((MetaclassDTO) classifierDTO).getStructuralFeatures().get(refName.getName());
			} else if (classifierDTO instanceof MEnumDTO) {
				Optional<MEnumLiteralDTO> optLit = ((MEnumDTO) classifierDTO).getLiterals().stream()
						.filter(lit -> refName.getName().equals(lit.getLiteral())).findFirst();
				if (optLit.isPresent()) {
					result = optLit.get();
				}
			}
			return result;
		});
	}

}
