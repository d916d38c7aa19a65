/*
 * Resolves prefixed names to metamodel classifiers, and qualified references to their features.
 * The injected map turns a prefix into a metamodel UID, the registry supplies that metamodel, and
 * the name is looked up in its classifier map. Feature resolution builds on classifier resolution.
 * An unknown prefix, an unregistered UID or a missing name each yield an empty Optional.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumDTO;
import fr.brarivan.perseus.server.dto.meta.MEnumLiteralDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.meta.services.api.INameResolver;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolves fully qualified names (using their prefix) thanks to a mapping giving
 * the metamodel UID of the namespace prefixes/aliases.
 */
public class MappingBasedNameResolver implements INameResolver<AbstractMClassifierDTO, AbstractMFeatureDTO> {

	private final Map<String, Long> mmUidsByPrefix;
	private final IMetamodelRegistry mmRegistry;

	public MappingBasedNameResolver(Map<String, Long> mmUidsByPrefix, IMetamodelRegistry mmRegistry) {
		this.mmUidsByPrefix = Objects.requireNonNull(mmUidsByPrefix);
		this.mmRegistry = Objects.requireNonNull(mmRegistry);
	}

	@Override
	public Optional<AbstractMClassifierDTO> resolve(PName pName) {
		// Optional.map turns a null classifier lookup into an empty result, so prefix "core"
		// mapped to 7 with no classifier "Foo" gives empty.
		return getMetamodelUidFromPrefix(pName).flatMap(mmRegistry::getMetamodelByID)
				.map(mmDTO -> mmDTO.getClassifiers().get(pName.getName()));
	}

	/**
	 * Protected, so subclasses may override how a prefix becomes a UID; a prefix absent from the
	 * map gives empty.
	 */
	protected Optional<Long> getMetamodelUidFromPrefix(PName pName) {
		return Optional.ofNullable(mmUidsByPrefix.get(pName.getPrefix()));
	}

	@Override
	public Optional<AbstractMFeatureDTO> resolve(RefName refName) {
		Optional<AbstractMClassifierDTO> optClassifier = resolve(refName.getClassifierPName());
		AbstractMFeatureDTO result = null;
		if (optClassifier.isPresent()) {
			AbstractMClassifierDTO classifierDTO = optClassifier.get();
			// Metaclasses look the name up among their structural features; enums match it against
			// literal strings, and the first hit wins; any other classifier kind resolves to
			// empty.
			if (classifierDTO instanceof MetaclassDTO) {
				result = ((MetaclassDTO) classifierDTO).getStructuralFeatures().get(refName.getName());
			} else if (classifierDTO instanceof MEnumDTO) {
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
