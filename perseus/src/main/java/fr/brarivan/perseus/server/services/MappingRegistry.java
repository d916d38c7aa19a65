/*
 * Links the local namespace prefixes of a model to registered metamodels, found by hash, and to
 * short database prefixes that are distinct from one another. It converts PName and RefName values
 * from local prefixes to database prefixes. The constructor does all the loading: it resolves each
 * metamodel or throws, computes a database prefix for each, then indexes every reference of every
 * metaclass. Metaclass lookups are cached as they are requested. Lookups that fail throw
 * IllegalArgumentException, with text from the model message source.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MReferenceDTO;
import fr.brarivan.perseus.server.dto.meta.AbstractMStructuralFeatureDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;

public class MappingRegistry {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MappingRegistry.class);


	private final MessageSourceAccessor modelMessageSourceAccessor;

	/**
	 * Filled only by the constructor.
	 */
	private final Map<String, MetamodelDTO> mmByLocalPrefix = new HashMap<>();

	/**
	 * DB prefixes keyed by local prefix.
	 */
	private final Map<String, String> dbPrefixesByLocalPrefix = new HashMap<>();

	/**
	 * Cache of Metaclasses resolved by PName.
	 */
	private final Map<PName, MetaclassDTO> metaclassesByPName = new HashMap<>();

	/**
	 * MReferences of all known metamodels, keyed by RefName.
	 */
	private final Map<RefName, MReferenceDTO> mreferencesByRefName = new HashMap<>();
	
	
	/**
	 * Every database prefix already assigned, checked so that each new prefix differs from the
	 * earlier ones.
	 */
	private Set<String> dbPrefixes = new LinkedHashSet<>();


	public MappingRegistry(Map<String, String> mmHashesByLocalPrefix, IMetamodelRegistry metamodelRegistry,
			@Qualifier("modelMessageSourceAccessor") MessageSourceAccessor messageSourceAccessor) {
		this.modelMessageSourceAccessor = messageSourceAccessor;
		// The order of the input map decides which of two colliding prefixes keeps the plain name
		// and which gets a numeric suffix.
		for (Entry<String, String> entry : mmHashesByLocalPrefix.entrySet()) {
			MetamodelDTO mmDTO = metamodelRegistry.getMetamodelByHash(entry.getValue()).orElseThrow(//
					() -> new IllegalArgumentException(this.modelMessageSourceAccessor.getMessage("missing.mm", new Object[] {entry.getValue()}))//
			);
			if (this.mmByLocalPrefix.put(entry.getKey(), mmDTO) != null) {
				throw new IllegalArgumentException(
						this.modelMessageSourceAccessor.getMessage("duplicate.metamodel", new Object[] {entry.getKey(), entry.getValue()}));
			}
			computeDbPrefix(entry.getKey(), mmDTO);
		}
		// Runs only after every metamodel is registered, and indexes references under local
		// prefixes.
		cacheMReferences();
	}

	public RefName convert(RefName toConvert) {
		String localPrefix = toConvert.getPrefix();
		// An unknown local prefix becomes null and is passed to RefName.of unchanged, with no
		// error.
		return RefName.of(convertPrefix(localPrefix), toConvert.getMiddleName(), toConvert.getName());
	}

	public PName convert(PName toConvert) {
		String localPrefix = toConvert.getPrefix();
		return PName.of(convertPrefix(localPrefix), toConvert.getName());
	}

	/**
	 * Retrieve the set of local prefixes known by this registry.
	 * 
	 * @return the set of local prefixes known by this registry.
	 */
	public Set<String> getKnownLocalPrefixes() {
		// This is a view of the internal map, not a copy, so removing from it changes the
		// registry.
		return this.mmByLocalPrefix.keySet();
	}

	public String getDbPrefix(String localPrefix) {
		// Unlike convertPrefix, an unknown prefix throws here, with no message.
		if (!this.dbPrefixesByLocalPrefix.containsKey(localPrefix)) {
			throw new IllegalArgumentException();
		}
		return this.dbPrefixesByLocalPrefix.get(localPrefix);
	}
	
	public boolean knowsMetamodel(RefName refName) {
		return this.mmByLocalPrefix.containsKey(refName.getPrefix());
	}
	
	public MetamodelDTO getMetamodel(String localPrefix) {
		if (this.mmByLocalPrefix.containsKey(localPrefix)) {
			return this.mmByLocalPrefix.get(localPrefix);
		}
		throw new IllegalArgumentException(this.modelMessageSourceAccessor.getMessage("missing.prefix", new Object[] {localPrefix}));
	}

	public MetaclassDTO getMetaclass(PName pName) {
		// The metamodel is resolved before the cache is checked, so an unknown prefix always
		// throws.
		MetamodelDTO mm = getMetamodel(pName.getPrefix());
		return this.metaclassesByPName.computeIfAbsent(pName, pn -> {
			AbstractMClassifierDTO mClassifierDTO = mm.getClassifiers().get(pn.getName());
			// A missing name gives null, which fails instanceof and throws just as a non-metaclass
			// classifier does. A throw inside computeIfAbsent records nothing, so failed lookups
			// are not cached.
			if (mClassifierDTO instanceof MetaclassDTO mc) {
				return mc;
			} else {
				throw new IllegalArgumentException(this.modelMessageSourceAccessor.getMessage("missing.metaclass", new Object[] {pn}));
			}
		});
	}

	public MReferenceDTO getMReference(RefName refName) {
		// The classifier part of the RefName picks the metaclass, and its last name picks the
		// feature.
		AbstractMStructuralFeatureDTO sf = getMetaclass(refName.getClassifierPName()).getStructuralFeatures().get(refName.getName());
		if (sf instanceof MReferenceDTO mRef) {
			return mRef;
		} else {
			// The message is used as a format string with the RefName and the feature found, which
			// is null when the name is absent. The exception is logged before it is thrown.
			IllegalArgumentException e = new IllegalArgumentException(String.format(this.modelMessageSourceAccessor.getMessage("missing.mref"), refName, sf));
			LOGGER.error(this.modelMessageSourceAccessor.getMessage("generic.problem"), e);
			throw e;
		}
	}

	/**
	 * Convert a local prefix into its db-compatible prefix.
	 * 
	 * @param localPrefix
	 *            the local prefix to convert
	 * @return the db-compatible prefix, or {@code null} if the local prefix is unknown.
	 */
	protected String convertPrefix(String localPrefix) {
		return this.dbPrefixesByLocalPrefix.get(localPrefix);
	}

	private String computeDbPrefix(String localPrefix, MetamodelDTO mmDTO) {
		// The candidate comes from the last dot-separated segment of the namespace prefix, limited
		// to 8.
		String[] segments = mmDTO.getNsPrefix().split("\\.");
		String candidate = StringUtil.truncate(segments[segments.length - 1], 8);
		if (dbPrefixes.contains(candidate)) {
			int index = 0;
			String sIndex = null;
			// On a collision, a counter from 0 is appended and the base is cut to make room.
			// Indexes 0 to 9 leave 7 characters for the base and 10 to 99 leave 6. An index with 8
			// digits, from 10,000,000 up, throws instead.
			while (this.dbPrefixes.contains(candidate)) {
				sIndex = Integer.toString(index++);
				if (sIndex.length() > 7) {
					throw new IllegalStateException();
				}
				candidate = StringUtil.truncate(candidate, 8 - sIndex.length()) + sIndex;
			}
		}
		// Recording the candidate keeps later metamodels from reusing it.
		this.dbPrefixes.add(candidate);
		this.dbPrefixesByLocalPrefix.put(localPrefix, candidate);
		return candidate;
	}

	private void cacheMReferences() {
		for (Entry<String, MetamodelDTO> entry : this.mmByLocalPrefix.entrySet()) {
			String localPrefix = entry.getKey();
			MetamodelDTO mmDTO = entry.getValue();
			for (AbstractMClassifierDTO mcDto : mmDTO.getClassifiers().values()) {
				if (mcDto instanceof MetaclassDTO mc) {
					for (Entry<String, AbstractMStructuralFeatureDTO> sfEntry : mc.getStructuralFeatures()
							.entrySet()) {
						if (sfEntry.getValue() instanceof MReferenceDTO mr) {
							// The key pairs the local prefix with the classifier and reference
							// names, matching the RefName form that convert takes as input.
							this.mreferencesByRefName.put(RefName.of(localPrefix, mcDto.getName(), mr.getName()), mr);
						}
					}
				}
			}
		}
	}

}
