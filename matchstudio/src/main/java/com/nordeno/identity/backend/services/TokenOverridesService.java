package com.nordeno.identity.backend.services;

import com.nordeno.identity.common.beans.rest.NormalizedTokenOverrideRB;
import com.nordeno.identity.common.beans.rest.OverrideTokens;
import com.nordeno.identity.common.beans.rest.SingleTokenOverrideRB;
import com.nordeno.identity.common.beans.rest.SupportedLanguagePairRB;
import com.nordeno.identity.common.beans.rest.Token2OverridesRB;
import com.nordeno.identity.common.beans.rest.TokenOverridesResponse;
import com.nordeno.identity.common.beans.rest.TokenWithLangCode;
import com.nordeno.identity.common.beans.rest.UpdateTokenOverrideResponse;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.util.NormalizationUtils;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.overrides.CreateOverridesAction;
import com.nordeno.identity.data.actions.overrides.DeleteOverridesAction;
import com.nordeno.identity.data.actions.overrides.GetOverrideLangPairsAction;
import com.nordeno.identity.data.actions.overrides.GetOverridePageAction;
import com.nordeno.identity.data.actions.overrides.GetOverridePairsForTokenAction;
import com.nordeno.identity.data.repositories.SupportedLanguagePairRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages token override pairs kept in the "basis_overrides" index on a matcher server.
 * Spanish-English profile codes are rewritten to the English-Spanish form before lookups.
 */
@Service
@Slf4j
public class TokenOverridesService {

    /**
     * This is the profile name that spa_eng codes are rewritten to.
     */
    private static final String ENGSPAPROFILE = "eng_spa";

    private static final String SPAENGPROFILE = "spa_eng";

    private final RepositoryService repositoryService;
    private final DataClientService dataClientService;

    private final SupportedLanguagePairRepository supportedLanguagePairRepository;

    @Autowired
    protected TokenOverridesService(SupportedLanguagePairRepository supportedLanguagePairRepository,
                                    RepositoryService repositoryService, DataClientService dataClientService) {
        this.supportedLanguagePairRepository = supportedLanguagePairRepository;
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
    }

    private String getIndexName() {
        return "basis_overrides";
    }

    /**
     * Normalize and return a single token.
     *
     * @param token        a string to normalize
     * @param languageCode the language code of the token
     * @param entityType   the entity type of the token
     * @return a normalized {@link String} token
     */
    public String normalizeToken(String token, String entityType, String languageCode) {
        // An input that normalizes to an empty string is rejected with MatchConfigurationException
        // instead of being returned.
        String normalizedToken = NormalizationUtils.normalizeName(token, entityType, languageCode, false);
        if (normalizedToken.isEmpty()) {
            throw new MatchConfigurationException("Normalized token is empty");
        }
        return normalizedToken;
    }

    /**
     * Given a list of rest token override objects, persist all the overrides.
     *
     * @param serverId        The id of the server to save the overrides on the corresponding index.
     * @param tokenOverrides  A list of override objects.
     * @return A list of {@link NormalizedTokenOverrideRB}
     */
    public List<NormalizedTokenOverrideRB> createTokenOverrides(Long serverId, List<SingleTokenOverrideRB> tokenOverrides)
            throws IOException {
        Server server = repositoryService.findServerById(serverId);
        List<NormalizedTokenOverrideRB> result = new ArrayList<>();
        // Every pair is normalized for every entity type before anything is submitted. An empty
        // result anywhere aborts the whole batch, and nothing is written.
        for (SingleTokenOverrideRB tokenOverride : tokenOverrides) {
            for (String entityType : tokenOverride.getEntityTypes()) {
                String normalizedToken1 = NormalizationUtils.normalizeName(
                        tokenOverride.getToken1(), entityType, tokenOverride.getToken1LangCode(), false);
                String normalizedToken2 = NormalizationUtils.normalizeName(
                        tokenOverride.getToken2(), entityType, tokenOverride.getToken2LangCode(), false);
                if (normalizedToken1.isEmpty() || normalizedToken2.isEmpty()) {
                    throw new MatchConfigurationException("Normalized token is empty");
                }
                NormalizedTokenOverrideRB normalizedTokenOverride = NormalizedTokenOverrideRB.builder()
                        .token1(tokenOverride.getToken1())
                        .token2(tokenOverride.getToken2())
                        .token1Normalized(normalizedToken1)
                        .token2Normalized(normalizedToken2)
                        .entityType(entityType)
                        .build();
                result.add(normalizedTokenOverride);
            }
        }

        // create a basis_overrides record
        CreateOverridesAction.submit(dataClientService, server, tokenOverrides);
        return result;
    }

    /**
     * Update the entityType of the given overrides.
     *
     * @param serverId   The id of the server that has the override.
     * @param singleTokenOverrideRB  A override containing updated entity type.
     * @return the updated override object.
     * @throws IOException thrown when an exception occurs on matcher
     */
    public UpdateTokenOverrideResponse updateTokenOverride(Long serverId, SingleTokenOverrideRB singleTokenOverrideRB)
            throws IOException {
        // First creates one override per selected PERSON, ORGANIZATION or LOCATION type. Then it
        // deletes the pair under every unselected type and under "any". If the delete throws, the
        // creates already made stay in place. The request's entity types are overwritten and end
        // up holding only the last type created.
        Server server = repositoryService.findServerById(serverId);

        List<String> entityTypes = singleTokenOverrideRB.getEntityTypes();
        List<String> eTypes = List.of("PERSON", "ORGANIZATION", "LOCATION");
        Set<String> eTypesCreated = new LinkedHashSet<>();
        Set<String> eTypesToRemove = new LinkedHashSet<>();
        // always remove overrides stored under the "any" entity type
        eTypesToRemove.add("any");

        for (String eType : eTypes) {
            if (entityTypes.contains(eType)) {
                // Creating one entity type per submit keeps each stored record tied to a single
                // type.
                singleTokenOverrideRB.setEntityTypes(List.of(eType));
                CreateOverridesAction.submit(dataClientService, server, List.of(singleTokenOverrideRB));
                eTypesCreated.add(eType);
            } else {
                eTypesToRemove.add(eType);
            }
        }

        if (!eTypesToRemove.isEmpty()) {
            deleteTokenOverridesByEntityType(server, singleTokenOverrideRB.getToken1(),
                    singleTokenOverrideRB.getToken1LangCode(), singleTokenOverrideRB.getToken2(),
                    singleTokenOverrideRB.getToken2LangCode(), eTypesToRemove);
        }

        if (eTypesCreated.isEmpty() && eTypesToRemove.size() < 2) {
            log.warn("No overrides added or deleted. This shouldn't be possible.");
        }
        // Normalized forms are recomputed for each created type, for the response only. Unlike
        // createTokenOverrides, this path does not reject empty normalized tokens.
        List<NormalizedTokenOverrideRB> createdNormalized = eTypesCreated.stream().map(
                        eType -> NormalizedTokenOverrideRB.builder()
                                .token1(singleTokenOverrideRB.getToken1())
                                .token2(singleTokenOverrideRB.getToken2())
                                .token1Normalized(NormalizationUtils.normalizeName(
                                        singleTokenOverrideRB.getToken1(), eType,
                                        singleTokenOverrideRB.getToken1LangCode(), false))
                                .token2Normalized(NormalizationUtils.normalizeName(
                                        singleTokenOverrideRB.getToken2(), eType,
                                        singleTokenOverrideRB.getToken2LangCode(), false))
                                .entityType(eType)
                                .build())
                .collect(Collectors.toList());

        return UpdateTokenOverrideResponse.builder()
                .token1(singleTokenOverrideRB.getToken1())
                .lang1(singleTokenOverrideRB.getToken1LangCode())
                .token2(singleTokenOverrideRB.getToken2())
                .lang2(singleTokenOverrideRB.getToken2LangCode())
                .entityTypesCreated(new ArrayList<>(eTypesCreated))
                .entityTypesDeleted(new ArrayList<>(eTypesToRemove))
                .normalizedCreatedOverrides(createdNormalized)
                .build();
    }

    /**
     * Query a sorted set of all the overrides tokens for an override profile.
     *
     * @param serverId  a unique id for a {@link Server}
     * @param langPairCode  a language pair code for an override profile.
     * @return all the tokens of the profile.
     * @throws IOException thrown when the operation could not be completed.
     */
    public OverrideTokens getAllOverrideTokens(Long serverId, String langPairCode) throws IOException {
        Server server = repositoryService.findServerById(serverId);

        // Both queues come back in cursor-paged order from the two token indexes. The merge below
        // expects each queue to be sorted by token.
        Queue<TokenWithLangCode> t1Queue = queryTokenToDepletion(server, langPairCode, true);
        Queue<TokenWithLangCode> t2Queue = queryTokenToDepletion(server, langPairCode, false);

        // Simple merge algo of two sorted streams
        List<TokenWithLangCode> mergedTokens = new ArrayList<>();
        // A null result means both heads match on token and language. Both heads are consumed and
        // one copy is kept, so a token found in both indexes appears once. For example, t1 =
        // [a/eng, c/spa] and t2 = [a/eng, b/eng] merge to a, b, c.
        while (!t1Queue.isEmpty() || !t2Queue.isEmpty()) {
            Queue<TokenWithLangCode> firstQueue = getFirstQueue(t1Queue, t2Queue);
            if (firstQueue == null) {
                t1Queue.remove();
                mergedTokens.add(t2Queue.remove());
            } else {
                if (firstQueue == t1Queue) {
                    mergedTokens.add(t1Queue.remove());
                } else {
                    mergedTokens.add(t2Queue.remove());
                }
            }
        }

        return OverrideTokens.builder()
                .tokens(mergedTokens)
                .languagePairCode(langPairCode)
                .build();
    }

    /**
     * Convenience method to retrieve all of a type of token from an override profile.
     *
     * @param server         the server running the matcher.
     * @param langPairCode   the code of the profile to search.
     * @param useFirstToken true to repeatedly query the first token index, false to query the second token index.
     * @return a queue of ordered tokens.
     * @throws IOException thrown when the operation could not be completed.
     */
    public Queue<TokenWithLangCode> queryTokenToDepletion(Server server, String langPairCode, boolean useFirstToken) throws IOException {
        // Paging uses the last token of the previous page as its cursor. It stops only when a page
        // comes back empty, so there is always one extra request. For example, 120000 tokens take
        // pages of 50000, 50000 and 20000, then a fourth, empty request. Response status is not
        // checked.
        TokenWithLangCode lastResult = null;
        boolean isDepleted = false;
        Queue<TokenWithLangCode> tokenQueue = new LinkedList<>();
        while (!isDepleted) {
            GetOverridePageAction result = GetOverridePageAction.submit(dataClientService, server,
                    langPairCode, null, false, useFirstToken, lastResult, 50000);
            if (result.getTokens().isEmpty()) {
                isDepleted = true;
            } else {
                tokenQueue.addAll(result.getTokens());
                lastResult = result.getTokens().get(result.getTokens().size() - 1);
            }
        }
        return tokenQueue;
    }

    private static Queue<TokenWithLangCode> getFirstQueue(Queue<TokenWithLangCode> t1Queue,
                                                          Queue<TokenWithLangCode> t2Queue) {
        if (t1Queue.isEmpty()) {
            return t2Queue;
        } else if (t2Queue.isEmpty()) {
            return t1Queue;
        } else {
            TokenWithLangCode t1 = t1Queue.peek();
            TokenWithLangCode t2 = t2Queue.peek();
            if (t1.getToken().equals(t2.getToken()) && t1.getLangCode().equals(t2.getLangCode())) {
                // identical entries in both queues are merged
                return null;
            } else {
                // Only the token text is compared here. When tokens are equal but languages
                // differ, the t2 head is taken first and the t1 head follows on the next pass.
                return t1.getToken().compareTo(t2.getToken()) < 0 ? t1Queue : t2Queue;
            }
        }
    }

    /**
     * Delete all the token overrides for token1 and token2 combination.
     *
     * @param serverId   The id of server that has the overrides.
     * @param firstToken   One of the tokens in the override pair.
     * @param firstLangCode   The language code of the token1.
     * @param secondToken  One of the tokens in the override pair.
     * @param secondLangCode   The language code of the token2.
     * @throws IOException thrown when an exception occurs on matcher
     */
    public void deleteAllTokenOverridesForTokens(Long serverId, String firstToken, String firstLangCode,
                                                 String secondToken, String secondLangCode)
            throws IOException {
        Server server = repositoryService.findServerById(serverId);
        // Null entity types are passed here, whereas the entity-type variant passes an explicit
        // set. This covers the pair under every type.
        DeleteOverridesAction.submit(dataClientService, server, getIndexName(),
                firstToken, firstLangCode, secondToken, secondLangCode, null);
    }

    /**
     * Delete all the token overrides for token1, token2 and entity type combination.
     *
     * @param server   the server running the matcher.
     * @param firstToken   the token to delete.
     * @param firstLangCode   the language of token1.
     * @param secondToken  the other token to delete.
     * @param secondLangCode   the language of token2.
     * @throws IOException thrown when an exception occurs on matcher
     */
    private void deleteTokenOverridesByEntityType(Server server, String firstToken, String firstLangCode,
                                                  String secondToken, String secondLangCode, Set<String> entityTypes)
            throws IOException {
        DeleteOverridesAction.submit(dataClientService, server, getIndexName(),
                firstToken, firstLangCode, secondToken, secondLangCode, entityTypes);
    }

    /**
     * Swap the spanish-english profile name to the english-spanish one.
     *
     * @param profileName a language pair code for an override profile.
     * @return the profile name, with spa_eng replaced by eng_spa and any entity suffix kept.
     */
    private static String changeSpanishEnglishProfile(String profileName) {
        // Any name that contains spa_eng is rewritten. Only the third underscore part is kept as a
        // suffix. For example, "spa_eng_person" becomes "eng_spa_person", "spa_eng" becomes
        // "eng_spa", and "spa_eng_a_b" becomes "eng_spa_a".
        if (profileName.contains(SPAENGPROFILE)) {
            String[] langPairEntity = profileName.split("_");
            if (langPairEntity.length > 2) {
                profileName =  ENGSPAPROFILE + "_" + langPairEntity[2];
            } else {
                profileName = ENGSPAPROFILE;
            }
        }
        return profileName;
    }

    /**
     * Get all the supported language pairs in the database.
     *
     * @param serverId  A unique identifier for a {@link Server}
     * @return a list of supported language pairs
     */
    public List<SupportedLanguagePairRB> getExistingLanguagePairsForOverrides(Long serverId) throws IOException {
        Server server = repositoryService.findServerById(serverId);
        GetOverrideLangPairsAction result = GetOverrideLangPairsAction.submit(dataClientService, server,
                supportedLanguagePairRepository);
        return result.getSupportedLanguagePairs();
    }

    /**
     * Get all the token pairs for a given token and return them in a sorted list.
     *
     * @param serverId  the unique id for a {@link Server}
     * @param langPairCode  the language pair code of an override profile.
     * @param token   a token that is one of the override pair.
     * @param tokenLangCode  the token language
     * @return a TokenOverridesResponse object containing a list of Token2Overrides objects.
     * @throws IOException thrown when an exception occurs on matcher
     */
    public TokenOverridesResponse getAllTokenOverridesForTokenAndLanguagePair(Long serverId, String langPairCode,
                                                                              String token, String tokenLangCode)
            throws IOException {
        TokenOverridesResponse overridesResponse = TokenOverridesResponse.builder()
                .langPairCode(langPairCode)
                .token1(token)
                .token1LangCode(tokenLangCode)
                .build();

        // After rewriting, only two-part codes are accepted. "spa_eng" gives lang1 "eng" and lang2
        // "spa", while "eng_spa_person" splits into three parts and throws.
        String[] langPairs = changeSpanishEnglishProfile(langPairCode).split("_");
        String lang1;
        String lang2;
        if (langPairs.length != 2) {
            throw new MatchConfigurationException("Incorrect profile name provided: " + langPairCode);
        }
        lang1 = langPairs[0];
        lang2 = langPairs[1];

        Server server = repositoryService.findServerById(serverId);
        GetOverridePairsForTokenAction result = GetOverridePairsForTokenAction.submit(dataClientService, server,
                token, lang1, lang2, tokenLangCode);

        List<Token2OverridesRB> token2OverridesRBS = result.getToken2Overrides();
        // sort by the second token
        token2OverridesRBS.sort(Comparator.comparing(Token2OverridesRB::getToken2));

        overridesResponse.setOverrides(token2OverridesRBS);

        return overridesResponse;
    }
}
