/*
 * Resolves prefixed classifier names and feature references against metamodels held by the
 * registry, using a fixed prefix-to-UID mapping. A classifier lookup maps the prefix to a UID,
 * fetches that metamodel from the registry, which loads it from the database when it is not cached
 * yet, and picks the classifier by name. A feature reference first resolves its classifier, then
 * looks inside it.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class MappingBasedNameResolver implements INameResolver<MClassifierDTO, MFeatureDTO> {

	private final Map<String, Long> mmUidsByPrefix;
	
	private final IMetamodelRegistry mmRegistry;
	
	public MappingBasedNameResolver(Map<String, Long> mmUidsByPrefix, IMetamodelRegistry mmRegistry) {
		this.mmUidsByPrefix = Objects.requireNonNull(mmUidsByPrefix);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
	}

	@Override
	public Optional<MClassifierDTO> resolve(PName pName) {
		// Each step can empty the result: an unknown prefix, an unknown metamodel UID, or a name
		// missing from the classifiers map, whose null Optional.map turns into empty.
		return getMetamodelUidFromPrefix(pName).flatMap(mmRegistry::getMetamodelByID)
				.map(mmDTO -> mmDTO.getClassifiers().get(pName.getName()));
	}
	
	protected Optional<Long> getMetamodelUidFromPrefix(PName pName) {
		return Optional.ofNullable(mmUidsByPrefix.get(pName.getPrefix()));
	}

	@Override
	public Optional<MFeatureDTO> resolve(RefName refName) {
		Optional<MClassifierDTO> optClassifier = resolve(refName.getClassifierPName());
		MFeatureDTO result = null;
		if (optClassifier.isPresent()) {
			MClassifierDTO classifierDTO = optClassifier.get();
			if (classifierDTO instanceof MetaclassDTO) {
				result = ((MetaclassDTO) classifierDTO).getStructuralFeatures().get(refName.getName());
			} else if (classifierDTO instanceof MEnumDTO) {
				// The first literal whose text equals the reference name is returned. A classifier
				// that is neither a metaclass nor an enumeration leaves the result null, so the
				// returned Optional is empty.
				Optional<MEnumLiteralDTO> optLit = ((MEnumDTO) classifierDTO).getLiterals().stream()
						.filter(lit -> refName.getName().equals(lit.getLiteral())).findFirst();
				if (optLit.isPresent()) {
					result = optLit.get();
				}
			}
		}
		return Optional.ofNullable(result);
	}

}
