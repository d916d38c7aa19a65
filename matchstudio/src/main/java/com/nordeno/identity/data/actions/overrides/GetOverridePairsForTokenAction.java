/*
 * Loads every override that pairs a given token in a given language with some other token,
 * restricted to one ordered lang1/lang2 pair. For each counterpart token it returns that token's
 * language, an indicator type and the entity types. submit builds an Elasticsearch or OpenSearch
 * query depending on the server type, posts it to the basis_overrides _search endpoint, and hands
 * the response to parseResponse, which reads each hit's _source map.
 * getToken2OverridesFromResponse then orients each hit so the given token is on the near side, and
 * merges hits with the same counterpart into one entry whose entity types are combined.
 */
package com.nordeno.identity.data.actions.overrides;

import com.basistech.util.NEConstants;
import com.nordeno.identity.common.beans.rest.Token2OverridesRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchResponseMS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.http.HttpEntity;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xcontent.XContentFactory;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public final class GetOverridePairsForTokenAction {

    /**
     * One entry per distinct counterpart token, in the order of the grouping map's values rather
     * than the order of the hits.
     */
    private List<Token2OverridesRB> token2Overrides;

    public static GetOverridePairsForTokenAction submit(final DataClientService dataClientService,
                                                        final Server server,
                                                        final String token,
                                                        final String lang1,
                                                        final String lang2,
                                                        final String tokenLangCode)
            throws IOException {
        final var indexName = "basis_overrides";
        final var endpoint = "/_search?typed_keys=true&max_concurrent_shard_requests=5&" +
                "search_type=query_then_fetch&batched_reduce_size=512";
        String requestBody;
        final var type = server.getServerType();

        // Any type other than ELASTICSEARCH uses the OpenSearch client.
        if (type == ServerTypeEnum.ELASTICSEARCH) {
            requestBody = buildQueryES(lang1, lang2, token, tokenLangCode);
            final var response = dataClientService.getESRestClient(server)
                    .performLowLevelRequest("POST", indexName + endpoint, requestBody);
            return parseResponse(dataClientService, response.getEntity(), token, tokenLangCode);
        } else {
            requestBody = buildQueryOS(lang1, lang2, token, tokenLangCode);
            final var response = dataClientService.getOSRestClient(server)
                    .performLowLevelRequest("POST", indexName + endpoint, requestBody);
            return parseResponse(dataClientService, response.getEntity(), token, tokenLangCode);
        }
    }

    private static GetOverridePairsForTokenAction parseResponse(final DataClientService dataClientService,
                                                                final HttpEntity entity, final String token,
                                                                final String tokenLangCode) throws IOException {

        final var response = dataClientService.parseJsonStringToObject(SearchResponseMS.class,
                dataClientService.getStringBody(entity));

        // Only the _source maps are used; scores and document ids are dropped.
        final Stream<Map<String, Object>> sourceAsMapStream = response.hits.hits.stream().
                map(h -> h._source);

        final List<Token2OverridesRB> token2OverridesRBS = getToken2OverridesFromResponse(sourceAsMapStream, token, tokenLangCode);

        return new GetOverridePairsForTokenAction(token2OverridesRBS);
    }

    private static String buildQueryES(String lang1, String lang2, String token, String tokenLangCode) throws IOException {
        // lang1 and lang2 are must clauses, so only overrides stored in this exact direction
        // match. With must clauses present, should clauses are optional, so minimumShouldMatch(1)
        // is what forces the token onto one side with its language: token "bob" with tokenLangCode
        // "eng" matches token1=bob/lang1=eng or token2=bob/lang2=eng.
        final var boolQuery = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("lang1", lang1))
                .must(QueryBuilders.termQuery("lang2", lang2))
                .should(QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("token1", token))
                        .must(QueryBuilders.termQuery("lang1", tokenLangCode)))
                .should(QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("token2", token))
                        .must(QueryBuilders.termQuery("lang2", tokenLangCode)))
                .minimumShouldMatch(1);

        try (final var xcb = XContentFactory.jsonBuilder()) {
            // The size stays within the default index.max_result_window of 10000.
            xcb.startObject()
                    .field("query", boolQuery)
                    .field("size", 10000).endObject();

            return Strings.toString(xcb);
        }
    }

    private static String buildQueryOS(String lang1, String lang2, String token, String tokenLangCode) throws IOException {
        // Mirrors buildQueryES with OpenSearch classes; the two builders must change together.
        final var boolQuery = org.opensearch.index.query.QueryBuilders.boolQuery()
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang1", lang1))
                .must(org.opensearch.index.query.QueryBuilders.termQuery("lang2", lang2))
                .should(org.opensearch.index.query.QueryBuilders.boolQuery()
                        .must(org.opensearch.index.query.QueryBuilders.termQuery("token1", token))
                        .must(org.opensearch.index.query.QueryBuilders.termQuery("lang1", tokenLangCode)))
                .should(org.opensearch.index.query.QueryBuilders.boolQuery()
                        .must(org.opensearch.index.query.QueryBuilders.termQuery("token2", token))
                        .must(org.opensearch.index.query.QueryBuilders.termQuery("lang2", tokenLangCode)))
                .minimumShouldMatch(1);

        try (final var xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
            // The size stays within the default index.max_result_window of 10000.
            xcb.startObject()
                    .field("query", boolQuery)
                    .field("size", 10000).endObject();

            return xcb.toString();
        }
    }

    private static List<Token2OverridesRB> getToken2OverridesFromResponse(final Stream<Map<String, Object>> sourceAsMapStream,
                                                                          final String token,
                                                                          final String tokenLangCode) {
        // The stream is lazy; each hit becomes a fresh Token2OverridesRB only when the collector
        // below pulls it.
        final var token2OverridesRBS = sourceAsMapStream.map(searchHitMap -> {
            final var token2OverridesRB = Token2OverridesRB.builder().build();

            String token2 = null;
            String lang2 = null;

            // These four fields must be present in every hit, since calling toString on a missing
            // value throws NullPointerException.
            final var hitToken1 = searchHitMap.get("token1").toString();
            final var hitLang1 = searchHitMap.get("lang1").toString();
            final var hitToken2 = searchHitMap.get("token2").toString();
            final var hitLang2 = searchHitMap.get("lang2").toString();

            // The first side is tested first, so a hit with the token on both sides in the same
            // language yields token2 as the counterpart; if neither side matches exactly, token2
            // and lang2 stay null.
            if (token.equals(hitToken1) && tokenLangCode.equals(hitLang1)) {
                token2 = hitToken2;
                lang2 = hitLang2;
            } else if (token.equals(hitToken2) && tokenLangCode.equals(hitLang2)) {
                token2 = hitToken1;
                lang2 = hitLang1;
            }

            // A missing or null "type" becomes the indicator "nickname".
            final var type = Optional.ofNullable(searchHitMap.get("type")).map(Object::toString).orElse("nickname");

            token2OverridesRB.setToken2(token2);
            token2OverridesRB.setToken2LangCode(lang2);
            token2OverridesRB.setIndicator(type);

            // A missing entity_type reads as -1, meaning the override applies to persons,
            // organizations and locations. Otherwise the stored value must be an Integer, or the
            // cast throws.
            final int entityTypeCode = (int) searchHitMap.getOrDefault("entity_type", -1);

            if (entityTypeCode == -1) {
                token2OverridesRB.setEntityTypes(List.of(EntityType.PERSON, EntityType.ORGANIZATION, EntityType.LOCATION));
            } else {
                // The numeric code is turned into a name by NEConstants.toString, and that name
                // must match an EntityType constant, or valueOf throws IllegalArgumentException.
                token2OverridesRB.setEntityTypes(List.of(EntityType.valueOf(NEConstants.toString(entityTypeCode))));
            }
            return token2OverridesRB;
        });

        // Merge overrides for the same counterpart token, combining their entity types
        return new ArrayList<>(token2OverridesRBS
                .collect(Collectors.groupingBy(obj -> token + "_" + obj.getToken2(),
                        Collectors.collectingAndThen(Collectors.toList(),
                                list -> {
                                    // The group key puts the fixed token before the counterpart,
                                    // so grouping is by counterpart token alone. Hits bob→robert
                                    // PERSON and bob→robert ORGANIZATION become one robert entry
                                    // with [PERSON, ORGANIZATION].
                                    final var firstTokenOverride = list.getFirst();
                                    final var combinedList =
                                            list.stream()
                                                    .flatMap(tokenOverride -> tokenOverride.getEntityTypes().stream())
                                                    .distinct()
                                                    .toList();
                                    // The first object of each group is changed in place and kept,
                                    // so its language code and indicator win over later hits;
                                    // distinct keeps the entity types in first-seen order.
                                    firstTokenOverride.setEntityTypes(combinedList);
                                    return firstTokenOverride;
                                })))
                .values());
    }
}
