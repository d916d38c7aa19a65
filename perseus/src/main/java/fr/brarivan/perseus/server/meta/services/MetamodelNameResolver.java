/*
 * Resolves prefixed names against a fixed set of metamodels, indexed by namespace prefix at
 * construction. A classifier is found first by prefix and then by name in that metamodel's
 * classifier map. A reference resolves its classifier first, then a structural feature or enum
 * literal of that classifier.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A {@link INameResolver} using the metamodels' namespace prefix to
 * find the corresponding metamodels among the provided {@link #knownMetamodels}.
 */
public class MetamodelNameResolver implements INameResolver<AbstractMClassifierDTO, AbstractMFeatureDTO> {

	private final Map<String, MetamodelDTO> knownMetamodels;

	public MetamodelNameResolver(List<MetamodelDTO> knownMetamodels) {
		// Collectors.toMap throws IllegalStateException if two metamodels share a namespace
		// prefix; later changes to the list are not seen.
		this.knownMetamodels = knownMetamodels.stream()
				.collect(Collectors.toMap(MetamodelDTO::getNsPrefix, Function.identity()));
	}

	@Override
	public Optional<AbstractMClassifierDTO> resolve(PName pName) {
		String prefix = pName.getPrefix();
		return findMetamodel(prefix).map(mmDTO -> mmDTO.getClassifiers().get(pName.getName()));
	}

	protected Optional<MetamodelDTO> findMetamodel(String prefix) {
		return Optional.ofNullable(knownMetamodels.get(prefix));
	}

	@Override
	public Optional<AbstractMFeatureDTO> resolve(RefName refName) {
		// Inside Optional.map, a null result becomes an empty Optional; this covers a missing
		// feature or literal and any other classifier kind.
		return resolve(refName.getClassifierPName()).map(classifierDTO -> {
			AbstractMFeatureDTO result = null;
			if (classifierDTO instanceof MetaclassDTO) {
				result = ((MetaclassDTO) classifierDTO).getStructuralFeatures().get(refName.getName());
			} else if (classifierDTO instanceof MEnumDTO) {
				// Literals compare by exact literal string; if there are duplicates, the first in
				// list order is returned.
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
