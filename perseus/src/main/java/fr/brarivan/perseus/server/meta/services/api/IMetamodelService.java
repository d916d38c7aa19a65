package fr.brarivan.perseus.server.meta.services.api;

import fr.brarivan.perseus.server.dto.meta.MetaRegistrationDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Interface which offers services over the Perseus meta-model
 * 
 */
public interface IMetamodelService {
    /**
     * Register the DTO.
     * 
     * @param projectId
     *            the ID of the project for which the registration is done.
     * 
     * @param metareg
     *            the object which represents what is to be registered
     * @return the result of the registration.
     */
    IResult<Set<String>> register(UUID projectId, MetaRegistrationDTO metareg);

    /**
     * Returns the metamodels already registered
     * 
     * @return the list of registered metamodels
     */
    List<MetamodelDTO> getRegisteredMetamodels();

    /**
     * Indicates whether or not the given hash is already registered
     * 
     * @param hash
     *            the hash to check
     * @return {@code true} if the hash is already here, {@code false} otherwise.
     */
    boolean isHashRegistered(String hash);

    /**
     * From the given list of hashes, returns those not already registered.
     * 
     * @param mmTuples
     *            the list of hashes
     * @return the list of hashes not already registered among the given list
     */
    Iterable<String> nonRegisteredAmong(Iterable<String> mmTuples);

    /**
     * Retrieves the metamodel having the given hash
     * 
     * @param hash
     *            the hash that we want the metamodel for
     * @return the metamodel corresponding to an hash
     */
    Optional<MetamodelDTO> getMetamodelByHash(String hash);

}
