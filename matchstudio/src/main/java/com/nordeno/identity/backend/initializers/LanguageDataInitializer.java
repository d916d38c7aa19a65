/*
 * Seeds the supported-language and language-pair tables from YAML documents on the classpath. Each
 * method reads every document in its resource through the caller's Yaml loader and casts it to the
 * model type. It fails if no documents load, and it writes only when the matching repository is
 * empty, mapping each model to its entity with one shared ModelMapper. The two methods are
 * independent. Calling either one again after its table holds rows still reads and checks the file
 * but saves nothing.
 */
package com.nordeno.identity.backend.initializers;

import com.nordeno.identity.common.model.SupportedLanguage;
import com.nordeno.identity.common.model.SupportedLanguagePair;
import com.nordeno.identity.data.entities.SupportedLanguageEntity;
import com.nordeno.identity.data.entities.SupportedLanguagePairEntity;
import com.nordeno.identity.data.repositories.SupportedLanguagePairRepository;
import com.nordeno.identity.data.repositories.SupportedLanguageRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component
@RequiredArgsConstructor
public class LanguageDataInitializer {
    private final static ModelMapper MODEL_MAPPER = new ModelMapper();
    private final SupportedLanguageRepository supportedLanguageRepository;
    private final SupportedLanguagePairRepository supportedLanguagePairRepository;

    public void persistSupportedLanguages(final Yaml yamlLoader) throws IOException {
        List<SupportedLanguage> supportedLanguages = new ArrayList<>();

        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("data/supported-language.yml")) {
            // The Yaml passed in must build SupportedLanguage objects from these documents; any
            // other type makes the cast throw ClassCastException, and nothing is saved.
            for (Object object : yamlLoader.loadAll(inputStream)) {
                supportedLanguages.add((SupportedLanguage) object);
            }
        }

        // An empty resource is treated as fatal, so an empty table is never left silently
        // unseeded.
        if (supportedLanguages.isEmpty()) {
            throw new RuntimeException("Failed to load Match Supported languages.");
        }

        // The count is checked once, before the loop, so seeding is all-or-nothing: a table that
        // already holds even one row is left as it is, and new entries added to the YAML are not
        // inserted.
        if (supportedLanguageRepository.count() == 0) {
            for (SupportedLanguage supportedLanguage : supportedLanguages) {
                supportedLanguageRepository.save(MODEL_MAPPER.map(supportedLanguage, SupportedLanguageEntity.class));
            }
        }
    }

    public void persistSupportedLanguagePairs(final Yaml yamlLoader) throws IOException {
        List<SupportedLanguagePair> supportedLanguagePairs = new ArrayList<>();

        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("data/supported-language-pair.yml")) {
            // Same cast contract as above, here for SupportedLanguagePair documents.
            for (Object object : yamlLoader.loadAll(inputStream)) {
                supportedLanguagePairs.add((SupportedLanguagePair) object);
            }
        }

        if (supportedLanguagePairs.isEmpty()) {
            throw new RuntimeException("Failed to load Match Supported language pairs.");
        }

        // Same rule as for languages: existing pair rows block the whole insert.
        if (supportedLanguagePairRepository.count() == 0) {
            for (SupportedLanguagePair supportedLanguagePair : supportedLanguagePairs) {
                supportedLanguagePairRepository.save(MODEL_MAPPER.map(supportedLanguagePair, SupportedLanguagePairEntity.class));
            }
        }
    }
}
