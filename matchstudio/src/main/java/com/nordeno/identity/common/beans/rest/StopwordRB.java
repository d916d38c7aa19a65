/*
 * Carries stopwords of one language and stopword type, optionally scoped to an entity type, in
 * REST payloads. Both factories wrap a single incoming word in a one-element list, and the prefix
 * variant fans out into one bean per entity type.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.nordeno.identity.common.model.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class StopwordRB {
    String lang;
    String stopword_type;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    String entity_type;

    List<String> stopwords = new ArrayList<>();

    /**
     * No factory here sets count, so it stays null and, like a null entity_type, is left out of
     * the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    Long count;

    /**
     * The singleton stopwords list is immutable, so adding to it later throws
     * UnsupportedOperationException.
     */
    public static StopwordRB fromSingleStopwordRB(SingleStopwordRB singleStopwordRB) {
        return StopwordRB.builder()
                .lang(singleStopwordRB.getLang())
                .stopword_type(singleStopwordRB.getStopword_type())
                .entity_type(singleStopwordRB.getEntity_type())
                .stopwords(Collections.singletonList(singleStopwordRB.getStopword()))
                .build();
    }

    public static List<StopwordRB> fromSinglePrefixRequest(SingleStopWordRequest singleStopWordRequest) {
        List<StopwordRB> stopWordRBS = new ArrayList<>();
        // Two entity types give two beans sharing lang, type and word, and an empty type list
        // gives an empty result.
        for(EntityType entityType:singleStopWordRequest.getEntityTypes()) {
            StopwordRB stopwordRB = StopwordRB.builder()
                    .stopword_type(singleStopWordRequest.getStopWordType())
                    .entity_type(entityType.name())
                    .lang(singleStopWordRequest.getLangCode())
                    .stopwords(Collections.singletonList(singleStopWordRequest.getStopWord()))
                    .build();
            stopWordRBS.add(stopwordRB);
        }
        return stopWordRBS;
    }
}
