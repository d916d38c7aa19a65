package fr.brarivan.perseus.server.meta.services.api;

import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;

import java.util.List;
import java.util.Optional;

/**
 * Interface for a metamodel registry.
 * 
 */
public interface IMetamodelRegistry {

    /**
     * Checks if the specified hash is present in the registry.
     * 
     * @param hash
     *            the hash of the metamodel to find
     * @return {@code true} if the specified hash in the registry, {@code false} otherwise.
     */
    boolean isHashInRegistry(String hash);

    /**
     * Checks if the specified metamodel is present in the registry.
     * 
     * @param id
     *            the ID of the metamodel to find
     * @return {@code true} if the specified metamodel is in the registry, {@code false} otherwise.
     */
    boolean isIdInRegistry(long id);

    /**
     * Get a metamodel whose hash is the specified one.
     * 
     * @param hash
     *            the hash of the metamodel to retrieve
     * @return the corresponding {@link MetamodelDTO} or none.
     */
    Optional<MetamodelDTO> getMetamodelByHash(String hash);

    /**
     * Get a metamodel whose ID is the specified one.
     * 
     * @param id
     *            the ID of the metamodel to get
     * @return the corresponding {@link MetamodelDTO} or none.
     */
    Optional<MetamodelDTO> getMetamodelByID(long id);

    /**
     * Get the list of all the registered metamodels.
     * 
     * @return the list of all the registered metamodels.
     */
    List<MetamodelDTO> getAllRegisteredMetamodels();

    /**
     * Clean the metamodel registry.
     */
    void cleanRegistry();
}
