package com.nordeno.identity.backend.services;

import com.basistech.util.InvalidNamedEntityTypeNameException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.nordeno.identity.common.beans.rest.NormalizedStopwordRB;
import com.nordeno.identity.common.beans.rest.SingleStopWord;
import com.nordeno.identity.common.beans.rest.SingleStopWordRequest;
import com.nordeno.identity.common.beans.rest.StopWordResponse;
import com.nordeno.identity.common.beans.rest.StopwordRB;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.model.SupportedLanguage;
import com.nordeno.identity.common.util.NormalizationUtils;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.indices.RefreshIndexAction;
import com.nordeno.identity.data.actions.stopwords.CreateStopWordsAction;
import com.nordeno.identity.data.actions.stopwords.DeleteStopWordsAction;
import com.nordeno.identity.data.actions.stopwords.GetPagedStopWordsAction;
import com.nordeno.identity.data.actions.stopwords.GetStopWordCountPerLangAction;
import com.nordeno.identity.data.actions.stopwords.StopWordExistsAction;
import com.nordeno.identity.data.entities.SupportedLanguageEntity;
import com.nordeno.identity.data.repositories.SupportedLanguageRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages stop words on a matcher server. Prefix stop words are normalized before they are stored
 * or looked up, while regex stop words are kept exactly as given. Create and delete requests
 * refresh the "basis_stopwords" index once they finish.
 */
@Service
@Slf4j
public class StopWordService {

    /**
     * Only this stop word type is normalized. Any other type is stored and searched as given.
     */
    public static final String PREFIXES = "prefixes";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * These are the only stop word types createStopWord accepts. Every generated record is checked
     * against this set before it is sent.
     */
    private static final Set<String> CHECK_STOP_WORD_TYPE = Sets.newHashSet("prefixes", "regexes");

    /**
     * These are the only entity types createStopWord accepts. "ALL" passes this check but is sent
     * with a null entity type.
     */
    private static final Set<String> CHECK_ENTITY_TYPE = Sets.newHashSet("PERSON", "ORGANIZATION", "LOCATION", "ALL");

    private final ModelMapper modelMapper;

    private final RepositoryService repositoryService;

    private final SupportedLanguageRepository supportedLanguageRepository;

    private final DataClientService dataClientService;

    /**
     * Basic Constructor to autowire the needed resources.
     *
     * @param modelMapper                - used for converting database entities to rest interfaces.
     * @param repositoryService          - used for retrieving entities from the database.
     * @param supportedLanguageRepository- used for retrieving {@link SupportedLanguageEntity} entities.
     * @param dataClientService         - used for the data client connection
     */
    @Autowired
    public StopWordService(ModelMapper modelMapper, RepositoryService repositoryService,
                           SupportedLanguageRepository supportedLanguageRepository, DataClientService dataClientService) {
        this.modelMapper = modelMapper;
        this.supportedLanguageRepository = supportedLanguageRepository;
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
    }

    /**
     * Alternate Constructor.
     *
     * @param modelMapper                - used for converting database entities to rest interfaces.
     * @param supportedLanguageRepository- used for retrieving {@link SupportedLanguageEntity} entities.
     * @param repositoryService          - used for retrieving entities from the database.
     * @param dataClientService         - used for the data client connection
     */
    protected StopWordService(ModelMapper modelMapper, SupportedLanguageRepository supportedLanguageRepository, RepositoryService repositoryService,
                              DataClientService dataClientService) {
        // This sets the same fields as the autowired constructor, but takes its parameters in a
        // different order.
        this.modelMapper = modelMapper;
        this.supportedLanguageRepository = supportedLanguageRepository;
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
    }

    /**
     * Checks if a stop word entry exists in the matcher configuration. If one exists, then we don't want to create
     * an entry for another EntityType.
     *
     * @param serverId   a unique id for a {@link Server}
     * @param singleStopWordRequest the {@link SingleStopWordRequest} object containing fields for a stop word entry
     * @return true if the stop word exists for this config, false otherwise.
     * @throws IOException if an exception occurs connecting to the remote matcher
     */
    protected boolean stopWordAlreadyExists(Long serverId, SingleStopWordRequest singleStopWordRequest)
            throws IOException {
        Server server = repositoryService.findServerById(serverId);
        String originalStopword = singleStopWordRequest.getStopWord();
        // The lookup normalizes with PERSON rules when PERSON is listed, LOCATION rules when
        // LOCATION is listed without ORGANIZATION, and ORGANIZATION rules otherwise.
        String eType = singleStopWordRequest.getEntityTypes().contains(EntityType.PERSON) ? "PERSON"
                : singleStopWordRequest.getEntityTypes().contains(EntityType.LOCATION)
                && !singleStopWordRequest.getEntityTypes().contains(EntityType.ORGANIZATION) ? "LOCATION" : "ORGANIZATION";
        String stopwordType = singleStopWordRequest.getStopWordType();
        String langCode = singleStopWordRequest.getLangCode();

        SingleStopWordRequest requestForQuery = SingleStopWordRequest.builder()
                .stopWord(PREFIXES.equals(stopwordType) ? NormalizationUtils
                        .normalizeName(originalStopword, eType, langCode, true)
                        : originalStopword)
                .stopWordType(stopwordType)
                .langCode(langCode)
                .entityTypes(singleStopWordRequest.getEntityTypes())
                .build();

        StopWordExistsAction response = StopWordExistsAction.submit(dataClientService, server, requestForQuery);
        // A failed search is logged and thrown, so no existence flag is read from it.
        if (response.getStatusCode() != 200) {
            log.error("Error searching stop words.");
            throw new IOException("Error searching stop words.");
        }
        return response.isStopWordExists();
    }

    /**
     * Creates a stop word.
     *
     * @param serverId          a unique id for a {@link Server}
     * @param singleStopWordRequest is a {@link SingleStopWordRequest} object containing fields for a stop word entry
     * @param skipExistenceCheck - if true, skip the search for existing stop words
     * @throws IOException if an exception occurs connecting to the remote matcher
     */
    public List<NormalizedStopwordRB> createStopWord(Long serverId, SingleStopWordRequest singleStopWordRequest, boolean skipExistenceCheck) throws IOException {
        // If the word already exists, nothing is created and an empty list is returned. The caller
        // sees the same empty result as when no records were generated.
        if (!skipExistenceCheck) {
            if (stopWordAlreadyExists(serverId, singleStopWordRequest)) {
                return new ArrayList<>();
            }
        }

        List<NormalizedStopwordRB> responses = new ArrayList<>();
        String originalStopWord = singleStopWordRequest.getStopWord();
        Server server = repositoryService.findServerById(serverId);

        // Records are validated and sent one at a time. A later invalid record throws after the
        // earlier ones were already created, and those are not rolled back.
        for (StopwordRB stopwordRB : StopwordRB.fromSinglePrefixRequest(singleStopWordRequest)) {
            String entityType = stopwordRB.getEntity_type();
            if (!CHECK_STOP_WORD_TYPE.contains(stopwordRB.getStopword_type())) {
                throw new MatchConfigurationException(
                        "Incorrect stop word type. It can be either 'prefixes' or 'regexes'.");
            } else if (!CHECK_ENTITY_TYPE.contains(entityType)) {
                throw new MatchConfigurationException(
                        "Incorrect entity type. Should be: PERSON, ORGANIZATION, LOCATION or ALL");
            }

            // Each record is normalized with its own entity type and language, so one word can
            // produce different stored forms per type.
            String normalizedStopWord = PREFIXES.equals(stopwordRB.getStopword_type()) ? NormalizationUtils
                    .normalizeName(originalStopWord, entityType, stopwordRB.getLang(), true)
                    : originalStopWord;
            stopwordRB.setStopwords(List.of(normalizedStopWord));
            stopwordRB.setCount(null);
            // The server receives a null entity type in place of "ALL". The response entry still
            // reports "ALL", because entityType keeps the original value.
            if (StringUtils.equals(entityType, "ALL")) {
                stopwordRB.setEntity_type(null);
            }
            CreateStopWordsAction response =
                    CreateStopWordsAction.submit(dataClientService, server, OBJECT_MAPPER.writeValueAsString(stopwordRB));
            // A failed create is logged and thrown. Records already created are not rolled back.
            if (response.getStatusCode() != 200) {
                log.error("Error creating stop word.");
                throw new IOException("Error creating stop word.");
            }
            responses.add(NormalizedStopwordRB.builder().stopword(originalStopWord)
                    .entityType(entityType).stopwordNormalized(normalizedStopWord)
                    .build());
        }
        String stopWordsIndex = "basis_stopwords";
        // The refresh runs once, after all records are written. A failed refresh is logged, and
        // the created list is still returned.
        RefreshIndexAction refreshResponse = RefreshIndexAction.submit(dataClientService, server, stopWordsIndex);
        if (refreshResponse.getStatusCode() != 200) {
            log.error("Error refreshing stop word index but creating stop word was complete");
        }
        return responses;
    }

    /**
     * Deletes a stop word.
     *
     * @param stopWordType type of stop word to be deleted
     * @param langCode   language code of stop word to be deleted
     * @param serverId   server ID where we are deleting from (within the matcher)
     * @param stopWord an {@code String} object that is to be deleted
     * @param entityType the {@link EntityType} object that is to be deleted
     * @throws IOException if an exception occurs connecting to the remote matcher
     */
    public void deleteStopWordByQuery(String stopWordType, String langCode, Long serverId, String stopWord,
                                      EntityType entityType) throws InvalidNamedEntityTypeNameException, IOException {
        Server server = repositoryService.findServerById(serverId);
        DeleteStopWordsAction response = DeleteStopWordsAction.submit(dataClientService, server, stopWord, stopWordType,
                langCode, entityType);
        // A failed delete is logged and thrown to the caller.
        if (!response.isDeleted()) {
            log.error("Error deleting stop word.");
            throw new IOException("Error deleting stop word.");
        }
        String stopWordsIndex = "basis_stopwords";
        RefreshIndexAction refreshResponse = RefreshIndexAction.submit(dataClientService, server, stopWordsIndex);
        if (refreshResponse.getStatusCode() != 200) {
            log.error("Error refreshing stop word index.");
        }
    }

    /**
     * Returns all the stop words for a given language code.
     *
     * @param langCode   the Spring {@link SupportedLanguage} object language_code
     * @param serverId   a unique Id for a server
     * @return a {@link StopWordResponse} object that holds the stop words found for the language code.
     * @throws IOException thrown when the search could not be performed.
     */
    public StopWordResponse getAllStopWordsForLangCode(String langCode, Long serverId) throws IOException {
        Server server = repositoryService.findServerById(serverId);
        List<SingleStopWord> allStopWords = new ArrayList<>();

        // This is the paging cursor, holding the last stop word of the previous page. It is null
        // for the first request.
        String prevStopWord = null;
        List<SingleStopWord> stopWordPage;
        do {
            // page through the results, 10000 stop words at a time
            GetPagedStopWordsAction pagedStopWordResponse =
                    GetPagedStopWordsAction.submit(dataClientService, server, langCode, null, 10000, prevStopWord);
            // A failed page throws away every page already collected.
            if (pagedStopWordResponse.getStatusCode() != 200) {
                throw new IOException("Error retrieving stop words.");
            }
            stopWordPage = pagedStopWordResponse.getStopWordSearchResponse().getStopWords();
            if (!stopWordPage.isEmpty()) {
                prevStopWord = stopWordPage.get(stopWordPage.size() - 1).getStopWord();
            }
            allStopWords.addAll(stopWordPage);
        } while (!stopWordPage.isEmpty());

        return StopWordResponse.builder().langCode(langCode).stopWords(allStopWords).build();
    }

    /**
     * Returns a List of SupportedLanguage objects formatted for REST.
     *
     * @return List of {@link SupportedLanguage} objects with count.
     */
    public List<SupportedLanguage> getAllSupportedLanguages(Long serverId) {
        List<SupportedLanguage> languages = new ArrayList<>();
        supportedLanguageRepository.findAll().forEach(
                supportedLanguageEntity -> languages
                        .add(modelMapper.map(supportedLanguageEntity, SupportedLanguage.class)));
        // Each language costs one count request. If a count fails with IOException, that language
        // is still returned, with whatever count the mapper gave it.
        languages.forEach(language -> {
            try {
                Long count = getStopWordCountForLangCode(serverId, language.getLanguageCode());
                language.setCount(count);
            } catch (IOException e) {
                log.error("Unable to get the count.", e);
            }
        });
        return languages;
    }

    /**
     * Returns a count of the stop words for a given language code and server id.
     *
     * @param serverId the unique id representing the {@link Server} for which to perform the search.
     * @param langCode   the Spring {@link SupportedLanguage} object language_code
     * @return count in {@link Long} format.
     * @throws IOException the exception
     */
    protected Long getStopWordCountForLangCode(Long serverId, String langCode) throws IOException {
        Server server = repositoryService.findServerById(serverId);
        GetStopWordCountPerLangAction stopWordCountResponse =
                GetStopWordCountPerLangAction.submit(dataClientService, server, langCode);

        // A failed count request is logged, not thrown. Whatever count the response holds is
        // returned anyway.
        if (stopWordCountResponse.getStatusCode() != 200) {
            log.error("Error retrieving stop words count.");
        }
        return stopWordCountResponse.getCount();
    }

    /**
     * Deletes every entry for the word (passing a null entity type), then recreates one entry for
     * each selected PERSON, ORGANIZATION or LOCATION type, in that fixed order. The existence
     * check is skipped because the delete has just run. Any other requested type is not
     * recreated, so a request that selects none of these three is refused before the delete. The
     * request is modified in place: afterwards its entity types hold only the last type created.
     */
    public List<NormalizedStopwordRB> updateEntityTypeForStopWord(Long serverId, SingleStopWordRequest singleStopWordRequest)
            throws IOException, InvalidNamedEntityTypeNameException {
        List<EntityType> eTypes = List.of(EntityType.PERSON, EntityType.ORGANIZATION, EntityType.LOCATION);
        if (singleStopWordRequest.getEntityTypes() == null || Collections.disjoint(singleStopWordRequest.getEntityTypes(), eTypes)) {
            throw new MatchConfigurationException("Incorrect entity type. Should be: PERSON, ORGANIZATION or LOCATION");
        }
        deleteStopWordByQuery(singleStopWordRequest.getStopWordType(), singleStopWordRequest.getLangCode(), serverId,
                singleStopWordRequest.getStopWord(), null);

        List<NormalizedStopwordRB> response = new ArrayList<>();

        List<EntityType> entityTypes = singleStopWordRequest.getEntityTypes();
        Set<EntityType> eTypesCreated = new LinkedHashSet<>();
        Set<EntityType> eTypesToRemove = new LinkedHashSet<>();
        for (EntityType eType : eTypes) {
            if (entityTypes.contains(eType)) {
                // createStopWord builds its records from the request's entity types. Narrowing the
                // list to one type makes each call create exactly one entity type.
                singleStopWordRequest.setEntityTypes(List.of(eType));
                response.addAll(createStopWord(serverId, singleStopWordRequest, true));
                eTypesCreated.add(eType);
            } else {
                eTypesToRemove.add(eType);
            }
        }

        if (eTypesCreated.isEmpty() && eTypesToRemove.size() < 2) {
            log.warn("No stop words added or deleted. This shouldn't be possible.");
        }
        return response;
    }
}
