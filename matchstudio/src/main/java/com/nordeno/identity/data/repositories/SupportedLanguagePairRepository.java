package com.nordeno.identity.data.repositories;

import com.nordeno.identity.data.entities.SupportedLanguagePairEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository for retrieving the supported language pairs.
 */
public interface SupportedLanguagePairRepository extends CrudRepository<SupportedLanguagePairEntity, Long>
{
    /**
     * Returns a list containing all the supported language pairs.
     */
    @Override
    List<SupportedLanguagePairEntity> findAll();

    /**
     * Exact match on languagePairCode; returns null when no pair has this code.
     */
    SupportedLanguagePairEntity findSupportedLanguagePairEntityByLanguagePairCode(String langPairCode);
}
