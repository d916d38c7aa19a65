package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.SupportedLanguageEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository for retrieving the supported languages.
 */
public interface SupportedLanguageRepository extends CrudRepository<SupportedLanguageEntity, Long>
{
    /**
     * Returns a list containing all the supported languages.
     */
    @Override
    List<SupportedLanguageEntity> findAll();
}
