/*
 * Offers only the inherited CRUD operations for index RMS mapping field entities with Long ids.
 */
package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.IndexRMSMappingFieldEntity;

import org.springframework.data.repository.CrudRepository;

public interface IndexRMSMappingFieldRepository extends CrudRepository<IndexRMSMappingFieldEntity, Long>
{

}
