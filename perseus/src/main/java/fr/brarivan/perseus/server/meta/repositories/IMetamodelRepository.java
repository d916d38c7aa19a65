/*
 * Spring Data repository for metamodel entities, with a lookup and an existence check keyed by the
 * metamodel hash.
 */
package fr.brarivan.perseus.server.meta.repositories;

import fr.brarivan.perseus.server.meta.entities.IMetamodel;

import java.util.Optional;
import java.util.Set;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Create, Read, Update, Delete API for Meta-Model Entities
 */
public interface IMetamodelRepository extends ListCrudRepository<IMetamodel, Long> {

    Optional<IMetamodel> findByHash(String hash);

    boolean existsByHash(String hash);

    /**
     * The result is a set, so repeated hashes collapse.
     */
    Set<String> getAllRegisteredHashes();
}
