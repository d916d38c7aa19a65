/*
 * Caches metamodel and metaclass DTOs in memory, loading them on demand from the repositories and
 * converting entities through the shared converter. Metamodels are kept in two maps, by hash and
 * by ID, and metaclasses in a third, filled as each loaded metamodel's classifiers are registered.
 * Lookups check the cache first and load on a miss. Every public method synchronizes on the
 * registry, and the reentrant monitor lets nested loads run inside a lookup. cleanRegistry empties
 * all three maps, so later lookups reload.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.meta.AbstractMClassifierDTO;
import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.meta.repositories.IMetamodelRepository;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.meta.util.MetaEntityToDTO;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * {@link IMetamodelRegistry} implementation that caches metamodels and metaclasses in
 * memory from data retrieved from an {@link IMetamodelRepository} and an {@link IMClassifierRepository}.
 */
@Component
public class MetamodelRegistry implements IMetamodelRegistry, IMetaclassRegistry {
	static final Logger LOGGER = LoggerFactory.getLogger(MetamodelRegistry.class);

	/**
	 * All three maps are plain HashMaps guarded by the registry monitor, so they must only be
	 * touched from synchronized methods.
	 */
	private Map<String, MetamodelDTO> metamodelsByHash;
	private Map<Long, MetamodelDTO> metamodelsByID;
	private Map<Long, MetaclassDTO> metaclassesByID;

	private final IMetamodelRepository metamodelRepository;
	private final IMClassifierRepository mClassifierRepository;
	private final MetaEntityToDTO entityToDTO;

	/**
	 * Creates a new, empty registry that will read data from the given repositories.
	 *
	 * @param metamodelRepository an {@link IMetamodelRepository} the registry will use to load metamodels.
	 * @param metaclassRepository an {@link IMClassifierRepository} the registry will use to load metaclasses.
	 * @param entityToDTO         a {@link MetaEntityToDTO} converting data read by the registry into {@link fr.brarivan.perseus.server.dto.meta} objects.
	 */
	public MetamodelRegistry(IMetamodelRepository metamodelRepository, IMClassifierRepository metaclassRepository,
			MetaEntityToDTO entityToDTO) {
		metamodelsByHash = new HashMap<>();
		metamodelsByID = new HashMap<>();
		metaclassesByID = new HashMap<>();
		this.metamodelRepository = Objects.requireNonNull(metamodelRepository);
		this.mClassifierRepository = Objects.requireNonNull(metaclassRepository);
		this.entityToDTO = Objects.requireNonNull(entityToDTO);
	}

	@Override
	public synchronized boolean isHashInRegistry(String hash) {
		return metamodelsByHash.containsKey(hash);
	}

	@Override
	public synchronized boolean isIdInRegistry(long id) {
		return metamodelsByID.containsKey(id);
	}

	@Override
	public synchronized void cleanRegistry() {
		// clean the registry
		metamodelsByHash.clear();
		metaclassesByID.clear();
		metamodelsByID.clear();
	}

	@Override
	public synchronized Optional<MetamodelDTO> getMetamodelByHash(String hash) {
		// A cache hit returns without touching the repository; otherwise the lazy supplier passed
		// to or() triggers loading.
		return Optional.ofNullable(metamodelsByHash.get(hash)).or(() -> loadMetamodel(hash));
	}

	@Override
	public synchronized Optional<MetamodelDTO> getMetamodelByID(long id) {
		return Optional.ofNullable(metamodelsByID.get(id)).or(() -> loadMetamodel(id));
	}

	@Override
	public synchronized List<MetamodelDTO> getAllRegisteredMetamodels() {
		// Returns a snapshot copy of only the metamodels loaded so far, not of every metamodel in
		// the repository.
		return new ArrayList<>(metamodelsByHash.values());
	}

	private synchronized Optional<MetamodelDTO> loadMetamodel(String hash) {
		// The loader receives the hash cache; after caching, the answer is read back from the
		// cache by the requested key rather than taken from the loader's result.
		final Optional<MetamodelDTO> optMmDTO = new MetamodelLoader(metamodelRepository, entityToDTO, metamodelsByHash)
				.loadMetamodel(hash);
		optMmDTO.ifPresent(this::cacheMetamodelAndClassifiers);
		return Optional.ofNullable(metamodelsByHash.get(hash));
	}

	private synchronized Optional<MetamodelDTO> loadMetamodel(long id) {
		final Optional<MetamodelDTO> optMmDTO = new MetamodelLoader(metamodelRepository, entityToDTO, metamodelsByHash)
				.loadMetamodel(id);
		optMmDTO.ifPresent(this::cacheMetamodelAndClassifiers);
		return Optional.ofNullable(metamodelsByID.get(id));
	}

	private void cacheMetamodelAndClassifiers(MetamodelDTO mmDTO) {
		metamodelsByHash.put(mmDTO.getHash(), mmDTO);
		metamodelsByID.put(mmDTO.getId(), mmDTO);
		for (AbstractMClassifierDTO dto : mmDTO.getClassifiers().values()) {
			if (dto instanceof MetaclassDTO mcDto) {
				// putIfAbsent keeps the first DTO cached for a metaclass UID, while metamodel
				// entries are overwritten by put; enums and other non-metaclass classifiers are
				// not cached here.
				metaclassesByID.putIfAbsent(mcDto.getUid(), mcDto);
			}
		}
	}

	@Override
	public synchronized Optional<MetaclassDTO> getMetaclassByUid(long mcUid) {
		MetaclassDTO result = metaclassesByID.get(mcUid);
		if (result == null) {
			// On a miss, an unknown UID or a classifier that is not a metaclass yields empty. For
			// a metaclass, its metamodel is fetched, and loaded and cached if needed, to supply
			// the URI the converter needs.
			result = mClassifierRepository.findById(mcUid).filter(IMetaclass.class::isInstance)
					.map(IMetaclass.class::cast).map(mc -> {
						// The metamodel must be resolvable, because Optional.get throws
						// NoSuchElementException when it is not.
						MetamodelDTO mmDTO = getMetamodelByID(mc.getMetamodelUid()).get();
						return (MetaclassDTO) mc.accept(entityToDTO.getClassifierToDtoConverter(URI.create(mmDTO.getUri())));
					}).orElse(null);
		}
		return Optional.ofNullable(result);
	}
}
