/*
 * Looks up dynamic configuration responses by type profile, either loading the entity or only
 * checking that one exists.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.DynamicConfigResponseEntity;

import org.springframework.data.repository.CrudRepository;

public interface DynamicConfigResponseRepository extends CrudRepository<DynamicConfigResponseEntity, Long>
{
    /**
     * Returns null when no entity has this profile, and fails if more than one does.
     */
    DynamicConfigResponseEntity getByTypeProfile(String typeProfile);
    boolean existsByTypeProfile(String typeProfile);
}
