/*
 * Loads one metamodel entity from the repository, by hash or by id, and converts it to a DTO
 * through the entity-to-DTO converter. A loader starts from a copy of already loaded DTOs keyed by
 * hash and adds each successful conversion to that copy, so the map given to the constructor is
 * not changed. MetamodelRegistry builds a fresh loader for each lookup and caches the returned DTO
 * itself. When conversion throws, the error is logged, the hash is recorded and the caller gets an
 * empty Optional.
 */
package fr.brarivan.perseus.server.meta.services;

import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.entities.IMetamodel;
import fr.brarivan.perseus.server.meta.repositories.IMetamodelRepository;
import fr.brarivan.perseus.server.meta.util.MetaEntityToDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MetamodelLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetamodelLoader.class);

    private final IMetamodelRepository metamodelRepository;

    /**
     * This is the loader's own map: putAll copies the entries, so later puts stay local to this
     * loader.
     */
    private final Map<String, MetamodelDTO> loadedMetamodelsByHash = new HashMap<>();

    private final MetaEntityToDTO entityToDTO;

    /**
     * Hashes of metamodels whose conversion threw are appended here by metamodelToDTO.
     */
    private List<String> missingOrFailedMetamodelHashes = new ArrayList<>();

    MetamodelLoader(IMetamodelRepository metamodelRepository, MetaEntityToDTO entityToDTO,
            Map<String, MetamodelDTO> metamodels) {
        this.metamodelRepository = Objects.requireNonNull(metamodelRepository);
        this.entityToDTO = Objects.requireNonNull(entityToDTO);
        this.loadedMetamodelsByHash.putAll(metamodels);
    }

    /**
     * Loads a Metamodel from the database and cache it.
     *
     * @param hash the hash of the Metamodel to load
     * @return the DTO loaded from the database
     */
    public Optional<MetamodelDTO> loadMetamodel(String hash) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("START  Loading metamodel by Hash - " + hash);
        }
        final Optional<IMetamodel> optMetamodel = metamodelRepository.findByHash(hash);
        if (optMetamodel.isPresent()) {
            final IMetamodel metamodel = optMetamodel.get();
            MetamodelDTO metamodelDTO = metamodelToDTO(metamodel);
            // A null DTO means conversion failed, so nothing is cached, and Optional.ofNullable
            // turns it into an empty result.
            if (metamodelDTO != null) {
                loadedMetamodelsByHash.put(hash, metamodelDTO);
            }
            return Optional.ofNullable(metamodelDTO);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("FINISH Loading metamodel by Hash - " + hash);
        }
        return Optional.empty();
    }

    public Optional<MetamodelDTO> loadMetamodel(long id) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("START  Loading metamodel by ID - " + id);
        }
        final Optional<IMetamodel> optMetamodel = metamodelRepository.findById(id);
        if (optMetamodel.isPresent()) {
            final IMetamodel metamodel = optMetamodel.get();
            MetamodelDTO metamodelDTO = metamodelToDTO(metamodel);
            if (metamodelDTO != null) {
                // The DTO is cached under the entity's own hash, so by-id and by-hash loads of the
                // same metamodel share one key.
                loadedMetamodelsByHash.put(metamodel.getHash(), metamodelDTO);
            }
            return Optional.ofNullable(metamodelDTO);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("FINISH  Loading metamodel by ID - " + id);
        }
        return Optional.empty();
    }

    private MetamodelDTO metamodelToDTO(IMetamodel mm) {
        // Any exception from the converter is caught, so one broken metamodel yields an empty
        // Optional instead of propagating.
        try {
            final MetamodelDTO metamodelDTO = entityToDTO.convert(mm);

            return metamodelDTO;
        } catch (Exception e) {
            LOGGER.error(String.format("Problem while loading Metamodel '%s' #%d (hash = '%s)' from database - %s",
                    mm.getNsUri(), mm.getUid(), mm.getHash(), e.getMessage()), e);
            missingOrFailedMetamodelHashes.add(mm.getHash());
        }
        return null;
    }

}
