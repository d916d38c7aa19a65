package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.meta.MClassifierDTO;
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
 * The Registry of the Metamodels. MetaModel stored in the DataBase can be
 * loaded into this Registry to be then navigated programmatically. This
 * registry hence keeps all DTO's of the loaded Metamodels, but also
 * individual Metaclass DTO's referenced by Metaclass UID. The whole Metamodels
 * are indexed by Hash and ID, while individual Metaclasses can be referenced by
 * UID only.
 * 
 */
@Component
public class MetamodelRegistry implements IMetamodelRegistry, IMetaclassRegistry {

    /** Logger. */
    static final Logger LOGGER = LoggerFactory.getLogger(MetamodelRegistry.class);

    /**
     * This registry use a Map and index by Hash, so the same Metamodel having
     * the same content can't be duplicated into the Map.
     */
    private Map<String, MetamodelDTO> metamodelsByHash = new HashMap<>();

    /**
     * To access a registered Metamodel by ID. References to registered
     * Metamodels in this Map shall always reference the same objects as those
     * that can be accessed in {@link #metamodelsByHash} Map.
     */
    private Map<Long, MetamodelDTO> metamodelsByID = new HashMap<>();

    /**
     * Cache to store individual metaclasses
     */
    private Map<Long, MetaclassDTO> metaclassesByID = new HashMap<>();

    /**
     * All public methods are synchronized on this instance, so the three maps are read and written
     * by one thread at a time.
     */
    private final IMetamodelRepository metamodelRepository;

    private final IMClassifierRepository mClassifierRepository;

    private final MetaEntityToDTO entityToDTO;

    public MetamodelRegistry(IMetamodelRepository metamodelRepository, IMClassifierRepository metaclassRepository,
            MetaEntityToDTO entityToDTO) {
        this.metamodelRepository = Objects.requireNonNull(metamodelRepository);
        this.mClassifierRepository = Objects.requireNonNull(metaclassRepository);
        this.entityToDTO = Objects.requireNonNull(entityToDTO);
    }

    /**
     * Checks if a Metamodel having Hash is in the Registry.
     *
     * @param hash
     *            the metamodel hash to be retrieved
     * @return <code>true</code> if there's a Metamodel in the registry having
     *         that Hash, <code>false</code> otherwise
     */
    @Override
    public synchronized boolean isHashInRegistry(String hash) {
        return metamodelsByHash.containsKey(hash);
    }

    /**
     * Checks if a Metamodel having ID is in the Registry.
     *
     * @param id
     *            the Metamodel ID to be retrieved
     * @return <code>true</code> if there's a Metamodel in the registry having
     *         that ID, <code>false</code> otherwise
     */
    @Override
    public synchronized boolean isIdInRegistry(long id) {
        return metamodelsByID.containsKey(id);
    }

    /**
     * Cleans the registry
     */
    @Override
    public synchronized void cleanRegistry() {
        // The metaclass cache is left as it is, so metaclasses stay available by UID after the
        // Metamodels are cleared.
        metamodelsByHash.clear();
        metamodelsByID.clear();
    }

    /**
     * Retrieves from the registry the Metamodel having Hash, loading it from
     * the database if it isn't registered yet.
     *
     * @param hash
     *            the metamodel hash to be retrieved
     * @return the Metamodel DTO having that Hash, an empty Optional if there's
     *         no such metamodel
     */
    @Override
    public synchronized Optional<MetamodelDTO> getMetamodelByHash(String hash) {
        // Loads from the database only on a miss, and the loaded DTO is then cached for later
        // calls.
        return Optional.ofNullable(metamodelsByHash.get(hash)).or(() -> loadMetamodel(hash));
    }

    /**
     * Retrieves from the registry the Metamodel having ID, loading it from the
     * database if it isn't registered yet.
     *
     * @param id
     *            the Metamodel ID to be retrieved
     * @return the Metamodel DTO having that ID, an empty Optional if there's
     *         no such metamodel
     */
    @Override
    public synchronized Optional<MetamodelDTO> getMetamodelByID(long id) {
        return Optional.ofNullable(metamodelsByID.get(id)).or(() -> loadMetamodel(id));
    }

    @Override
    public synchronized List<MetamodelDTO> getAllRegisteredMetamodels() {
        // A copy, so callers cannot alter the registry through the returned list.
        return new ArrayList<>(metamodelsByHash.values());
    }

    private synchronized Optional<MetamodelDTO> loadMetamodel(String hash) {
        // The loader works on a copy of the hash map, so caching is done only in
        // cacheMetamodelAndClassifiers.
        Optional<MetamodelDTO> optMmDTO = new MetamodelLoader(metamodelRepository, entityToDTO, metamodelsByHash)
                .loadMetamodel(hash);
        optMmDTO.ifPresent(this::cacheMetamodelAndClassifiers);
        // Re-read from the map so the result is exactly the registered instance.
        return Optional.ofNullable(metamodelsByHash.get(hash));
    }

    private synchronized Optional<MetamodelDTO> loadMetamodel(long id) {
        Optional<MetamodelDTO> optMmDTO = new MetamodelLoader(metamodelRepository, entityToDTO, metamodelsByHash)
                .loadMetamodel(id);
        optMmDTO.ifPresent(this::cacheMetamodelAndClassifiers);
        // Relies on the loaded DTO's ID equal to the requested one; otherwise the result is empty
        // even though a Metamodel was loaded.
        return Optional.ofNullable(metamodelsByID.get(id));
    }

    /**
     * The hash and ID maps receive the same object, keeping the documented invariant between them.
     */
    private void cacheMetamodelAndClassifiers(MetamodelDTO mmDTO) {
        metamodelsByHash.put(mmDTO.getHash(), mmDTO);
        metamodelsByID.put(mmDTO.getId(), mmDTO);
        // Cache individual metaclasses
        for (MClassifierDTO dto : mmDTO.getClassifiers().values()) {
            if (dto instanceof MetaclassDTO) {
                MetaclassDTO mcDto = (MetaclassDTO) dto;
                // putIfAbsent keeps the first DTO seen for a UID, so reloading a Metamodel does
                // not replace cached metaclasses.
                metaclassesByID.putIfAbsent(mcDto.getUid(), mcDto);
            }
        }
    }

    @Override
    public synchronized Optional<MetaclassDTO> getMetaclassByUid(long mcUid) {
        MetaclassDTO result = metaclassesByID.get(mcUid);
        if (result == null) {
            // A UID that belongs to a DataType is filtered out and gives an empty result.
            result = mClassifierRepository.findById(mcUid)
                    .filter(IMetaclass.class::isInstance)
                    .map(IMetaclass.class::cast)
                    .map(mc -> {
                        // Calls get() without a check, so a metaclass whose Metamodel cannot be
                        // loaded throws NoSuchElementException.
                        MetamodelDTO mmDTO = getMetamodelByID(mc.getMetamodelUid()).get();
                        // The DTO built here is not put in the metaclass cache; the same UID is
                        // re-read from the database unless its Metamodel loading cached it.
                        return mc.accept(entityToDTO.getClassifierToDtoConverter(URI.create(mmDTO.getUri())));
                    })
                    .orElse(null);
        }
        return Optional.ofNullable(result);
    }
}
