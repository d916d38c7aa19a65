/*
 * Finds which language pairs the override index holds and returns them as supported language pair
 * beans. submit picks the Elasticsearch or OpenSearch client by server type and posts a search
 * whose body asks for no hits and one composite aggregation over lang1 and lang2. It then passes
 * the raw response to parseResponse. parseResponse turns each bucket into a "lang1_lang2" code,
 * folds eng_spa into spa_eng, drops duplicates, looks each code up in the repository and sorts by
 * language pair. A non-200 status gives an empty result rather than an exception.
 */
package com.nordeno.identity.data.actions.overrides;

import com.nordeno.identity.common.beans.rest.SupportedLanguagePairRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.model.SupportedLanguagePair;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.types.SearchResponseMS;
import com.nordeno.identity.data.repositories.SupportedLanguagePairRepository;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.modelmapper.ModelMapper;

/**
 * Method to return all unique override lang pairs that exist in the current
 * loaded override index on an RNI host.
 */
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public final class GetOverrideLangPairsAction {

  /**
   * The same aggregation name builds the request and, with the "composite#" prefix, reads the
   * response, so both uses stay in step through this constant.
   */
  private static final String OVERRIDE_UNIQUE_LANGS = "unique_langs";
  /**
   * Only this pair code is rewritten to its reverse, so both orders of this pair end up as one
   * entry.
   */
  private static final String ENGSPAPROFILE = "eng_spa";
  private static final String SPAENGPROFILE = "spa_eng";
  /**
   * One mapper is shared by every call and turns repository entities into model objects.
   */
  private static final ModelMapper MODEL_MAPPER = new ModelMapper();
  /**
   * Holds the result; the constructor is private, so instances come only from parseResponse.
   */
  private List<SupportedLanguagePairRB> supportedLanguagePairs;

  /**
   * Get the unique lang lang pairs returned by an override composite aggregation.
   *
   * @param dataClientService The data client service.
   * @param server The server configuration.
   * @param supportedLanguagePairRepository The repository for supported language pairs.
   * @return Unique language pairs of the overrides in the index.
   * @throws IOException If an I/O error occurs during the request.
   */
  public static GetOverrideLangPairsAction submit(
      DataClientService dataClientService,
      Server server,
      SupportedLanguagePairRepository supportedLanguagePairRepository
  ) throws IOException {
    String indexPath = "basis_overrides";
    // typed_keys=true makes the server prefix each aggregation name with its type, which is why
    // parseResponse reads "composite#unique_langs".
    String endpoint = "/_search?typed_keys=true&max_concurrent_shard_requests=5&search_type=query_then_fetch"
        + "&batched_reduce_size=512";

    // Any server type other than Elasticsearch goes through the OpenSearch client; both branches
    // build the same body with each library's own classes.
    if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
      String requestBody = getAggregateSearchSourceBuilderES();
      Response response =
          dataClientService
              .getESRestClient(server)
              .performLowLevelRequest("POST", indexPath + endpoint, requestBody);
      return parseResponse(
          dataClientService,
          response.getEntity(),
          response.getStatusLine().getStatusCode(),
          supportedLanguagePairRepository);
    } else {
      String requestBody = getAggregateSearchSourceBuilderOS();
      org.opensearch.client.Response response =
          dataClientService
              .getOSRestClient(server)
              .performLowLevelRequest("POST", indexPath + endpoint, requestBody);
      return parseResponse(
          dataClientService,
          response.getEntity(),
          response.getStatusLine().getStatusCode(),
          supportedLanguagePairRepository);
    }
  }

  private static GetOverrideLangPairsAction parseResponse(
      DataClientService dataClientService,
      HttpEntity httpEntity,
      int statusCode,
      SupportedLanguagePairRepository supportedLanguagePairRepository) throws IOException {
    // Any status but 200 yields an empty list, and the body is not parsed.
    if (statusCode != 200) {
      return new GetOverrideLangPairsAction(List.of());
    }
    SearchResponseMS response = dataClientService
        .parseJsonStringToObject(SearchResponseMS.class, dataClientService.getStringBody(httpEntity));

    // Each bucket key is a map with one entry per composite source, so {lang1=eng, lang2=fra}
    // becomes "eng_fra".
    Stream<String> langPairs = response.aggregations
        .get("composite#" + OVERRIDE_UNIQUE_LANGS).buckets
        .stream()
        .map(bucket -> {
          // override uses separate lang fields and profile only uses one field, need to maintain logic
          // to identify unique combos in both lang order
          @SuppressWarnings("unchecked")
          Map<String, String> key = (Map<String, String>) bucket.key;
          return String.format("%s_%s", key.get("lang1"), key.get("lang2"));
        });

    // Example: buckets eng/spa and spa/eng give "eng_spa" and "spa_eng"; the first is rewritten,
    // distinct keeps one "spa_eng", and only one repository lookup happens. Other reversed pairs,
    // such as eng_fra and fra_eng, stay separate.
    List<SupportedLanguagePairRB> result = langPairs.map(
            langPair -> ENGSPAPROFILE.equals(langPair) ? SPAENGPROFILE : langPair)
        .distinct()
        .map(supportedLanguagePairRepository::findSupportedLanguagePairEntityByLanguagePairCode)
        .map(entity -> SupportedLanguagePairRB.fromSupportedLanguagePair(
            MODEL_MAPPER.map(entity, SupportedLanguagePair.class)))
        .sorted(Comparator.comparing(SupportedLanguagePairRB::getLanguagePair))
        .toList();

    return new GetOverrideLangPairsAction(result);
  }

  private static String getAggregateSearchSourceBuilderES() throws IOException {
    // create composite aggregation to capture unique language pairs from all overrides
    List<CompositeValuesSourceBuilder<?>> sources = List.of(
        new TermsValuesSourceBuilder("lang1").field("lang1"),
        new TermsValuesSourceBuilder("lang2").field("lang2")
    );
    // The composite request asks for one page of at most 100 buckets, and only that first page is
    // read.
    CompositeAggregationBuilder compositeAggregation = AggregationBuilders.composite(
        OVERRIDE_UNIQUE_LANGS, sources).size(100);

    // create the request bady for the search request
    try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
      // Size 0 asks for no hits, only the aggregation result.
      xcb.startObject()
          .field("size", 0);
      xcb.startObject("aggregations");
      // Writes the aggregation under its name inside the "aggregations" object; the two endObject
      // calls then close that object and the outer one.
      compositeAggregation.toXContent(xcb, ToXContent.EMPTY_PARAMS);
      xcb.endObject();
      xcb.endObject();
      return Strings.toString(xcb);
    }
  }

  /**
   * Builds the same body as the Elasticsearch version, using OpenSearch classes.
   */
  private static String getAggregateSearchSourceBuilderOS() throws IOException {
    // create composite aggregation to capture unique language pairs from all overrides
    List<org.opensearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder<?>> sources = List.of(
        new org.opensearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder("lang1").field("lang1"),
        new org.opensearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder("lang2").field("lang2")
    );
    org.opensearch.search.aggregations.bucket.composite.CompositeAggregationBuilder compositeAggregation =
        org.opensearch.search.aggregations.AggregationBuilders.composite(
        OVERRIDE_UNIQUE_LANGS, sources).size(100);

    // create the request bady for the search request
    try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
      xcb.startObject()
          .field("size", 0);
      xcb.startObject("aggregations");
      compositeAggregation.toXContent(xcb, org.opensearch.core.xcontent.ToXContent.EMPTY_PARAMS);
      xcb.endObject();
      xcb.endObject();
      return xcb.toString();
    }
  }
}
