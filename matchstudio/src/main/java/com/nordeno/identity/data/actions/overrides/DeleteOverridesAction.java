package com.nordeno.identity.data.actions.overrides;

import com.basistech.util.InvalidNamedEntityTypeNameException;
import com.basistech.util.NEConstants;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.indices.RefreshIndexAction;
import com.nordeno.identity.data.actions.types.DeleteResponseMS;

import java.io.IOException;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;

/**
 * Method for handling deleting overrides from the given override index. A user can specify a
 * single override to delete by using the second lang field and second token fields in the
 * override query parameter, or they can specify multiple entity types to remove. If a user wants
 * to remove all overrides regardless of entity type, they should specify 'any' as one of entity
 * types to remove or set the entityTypes fields to null in the override query.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public final class DeleteOverridesAction {

  /**
   * @param dataClientService  The data client service to make requests to ES.
   * @param server             The server configuration.
   * @param indexName          The override index name.
   * @param firstToken         The first token to specify which overrides to delete.
   * @param firstLangCode      The first language to specify for override deletion with first token.
   * @param secondToken        The second token to specify which override to delete.
   * @param secondLangCode     The second language to specify override deletion with second token.
   * @param entityTypes        The set entity types to delete for this override.
   * @throws IOException if there is an error with the request, RNI returns
   *                     a bad status code, or there was an error deleting any overrides.
   */
  public static void submit(
      DataClientService dataClientService,
      Server server,
      String indexName,
      String firstToken,
      String firstLangCode,
      String secondToken,
      String secondLangCode,
      Set<String> entityTypes) throws IOException {

    // wait_for_completion=true makes the response carry the deleted and failures counts that
    // handleResponse reads. requests_per_second=-1 disables throttling, slices=1 runs a single
    // slice, and the request times out after one minute.
    String endpoint = "/_delete_by_query?slices=1&requests_per_second=-1&wait_for_completion=true&timeout=1m";
    if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
      String requestBody = buildDeleteOverrideQueryES(
          firstToken, firstLangCode, secondToken, secondLangCode, entityTypes);
      Response response = dataClientService
          .getESRestClient(server)
          .performLowLevelRequest("POST", indexName + endpoint, requestBody);
      handleResponse(
          dataClientService,
          response.getEntity(),
          response.getStatusLine().getStatusCode());
    } else {
      String requestBody = buildDeleteOverrideQueryOS(
          firstToken, firstLangCode, secondToken, secondLangCode, entityTypes);
      org.opensearch.client.Response response = dataClientService
          .getOSRestClient(server)
          .performLowLevelRequest("POST", indexName + endpoint, requestBody);
      handleResponse(
          dataClientService,
          response.getEntity(),
          response.getStatusLine().getStatusCode());
    }

    RefreshIndexAction refreshResponse = RefreshIndexAction.submit(dataClientService, server, indexName);
    if (refreshResponse.getStatusCode() != 200) {
      // Unlike override creation, a failed refresh throws here even though the deletion already
      // went through.
      throw new IOException("Error refreshing override index, but override deletion was completed.");
    }
  }

  /**
   * The body is parsed before the status is checked, so the failure count in the message comes
   * from the response body. A non-200 status or any failure entry throws. Zero deletions with no
   * failures only logs a warning.
   */
  private static void handleResponse(DataClientService dataClientService, HttpEntity entity, int statusCode)
      throws IOException {
    DeleteResponseMS response = dataClientService.
        parseJsonStringToObject(DeleteResponseMS.class, dataClientService.getStringBody(entity));
    if (statusCode != 200 || response.failures.length != 0) {
      throw new IOException("Failed to delete " + response.failures.length + " overrides.");
    }
    if (response.deleted == 0) {
      log.warn("Did not delete any overrides, but no failures were encountered.");
    }
  }

  private static String buildDeleteOverrideQueryES(
      String firstToken, String firstLangCode, String secondToken, String secondLangCode, Set<String> entityTypes)
      throws IOException {
    // if both tokens and both lang are provided delete that override only
    BoolQueryBuilder query = buildTokenLangQueryES(firstToken, firstLangCode, secondToken, secondLangCode);

    // now add a ES should block to handle entity type filtering
    if (entityTypes != null) {
      // This bool holds only should clauses, so a document must match at least one listed type. An
      // empty entity type set leaves it with no clauses. An empty bool matches every document, so
      // no type filter applies. If every name fails to parse, it matches no document. A null set
      // skips this block entirely.
      BoolQueryBuilder hasEntityTypeToRemove = QueryBuilders.boolQuery();
      for (String entityType : entityTypes) {
        try {
          // "any" is sent as the term -1 rather than parsed. Names that fail to parse are logged
          // and skipped, and the remaining types are still used.
          int entityTypeInt = "any".equals(entityType) ? -1 : NEConstants.parse(entityType);
          hasEntityTypeToRemove.should(QueryBuilders.termQuery("entity_type", entityTypeInt));
        } catch (InvalidNamedEntityTypeNameException e) {
          log.error(entityType + " is not a valid entity type and will not be deleted.", e);
        }
      }
      if (!entityTypes.isEmpty() && !hasEntityTypeToRemove.hasClauses()) {
        hasEntityTypeToRemove.mustNot(QueryBuilders.matchAllQuery());
      }
      // The token and lang query and the type filter are both must clauses, so a document has to
      // satisfy both.
      query = QueryBuilders.boolQuery().must(query).must(hasEntityTypeToRemove);
    }

    // create the document body for the request
    try (XContentBuilder xcb = XContentFactory.jsonBuilder()) {
      // The ES and OS builders must produce the same body, including the size of 1000.
      xcb.startObject()
          .field("query", query)
          .field("size", 1000)
          .endObject();
      return Strings.toString(xcb);
    }
  }

  private static String buildDeleteOverrideQueryOS(
      String firstToken, String firstLangCode, String secondToken, String secondLangCode, Set<String> entityTypes)
      throws IOException {
    // if both tokens and both lang are provided delete that override only
    org.opensearch.index.query.BoolQueryBuilder query = buildTokenLangQueryOS(
        firstToken, firstLangCode, secondToken, secondLangCode);

    // now add an OS should block to handle entity type filtering
    if (entityTypes != null) {
      org.opensearch.index.query.BoolQueryBuilder hasEntityTypeToRemove =
          org.opensearch.index.query.QueryBuilders.boolQuery();
      for (String entityType : entityTypes) {
        try {
          int entityTypeInt = "any".equals(entityType) ? -1 : NEConstants.parse(entityType);
          hasEntityTypeToRemove.should(
              org.opensearch.index.query.QueryBuilders.termQuery("entity_type", entityTypeInt));
        } catch (InvalidNamedEntityTypeNameException e) {
          log.error(entityType + " is not a valid entity type and will not be deleted.", e);
        }
      }
      if (!entityTypes.isEmpty() && !hasEntityTypeToRemove.hasClauses()) {
        hasEntityTypeToRemove.mustNot(org.opensearch.index.query.QueryBuilders.matchAllQuery());
      }
      query = org.opensearch.index.query.QueryBuilders.boolQuery().must(query).must(hasEntityTypeToRemove);
    }

    // create the document body for the request
    try (org.opensearch.core.xcontent.XContentBuilder xcb = org.opensearch.common.xcontent.XContentFactory.jsonBuilder()) {
      xcb.startObject()
          .field("query", query)
          .field("size", 1000)
          .endObject();
      return xcb.toString();
    }
  }

  /**
   * An override may hold the given token on either side. The query matches both orders in one
   * request. For example, firstToken "Bob", firstLangCode "eng" and secondLangCode "spa" match
   * token1=Bob, lang1=eng, lang2=spa. They also match token2=Bob, lang2=eng, lang1=spa. With no
   * secondToken, every override of that token in that lang pair is deleted.
   */
  private static BoolQueryBuilder buildTokenLangQueryES(
      String firstToken, String firstLangCode, String secondToken, String secondLangCode) {
    // first set up the parts of the query to capture the first token from override
    // search in both places to ensure we only make one call to delete all overrides containing this token
    BoolQueryBuilder firstTokenIsToken1 = QueryBuilders.boolQuery()
        .must(QueryBuilders.termQuery("token1", firstToken))
        .must(QueryBuilders.termQuery("lang1", firstLangCode))
        .must(QueryBuilders.termQuery("lang2", secondLangCode));
    BoolQueryBuilder firstTokenIsToken2 = QueryBuilders.boolQuery()
        .must(QueryBuilders.termQuery("token2", firstToken))
        .must(QueryBuilders.termQuery("lang2", firstLangCode))
        .must(QueryBuilders.termQuery("lang1", secondLangCode));

    if (secondToken != null) {
      // if secondToken is provided make sure we only remove the one override
      firstTokenIsToken1.must(QueryBuilders.termQuery("token2", secondToken));
      firstTokenIsToken2.must(QueryBuilders.termQuery("token1", secondToken));
    }

    // Only should clauses are present, so a document matches if either token position matches.
    return QueryBuilders.boolQuery()
        .should(firstTokenIsToken1)
        .should(firstTokenIsToken2);
  }

  /**
   * This must stay identical to the ES version so both server types delete the same overrides.
   */
  private static org.opensearch.index.query.BoolQueryBuilder buildTokenLangQueryOS(
      String firstToken, String firstLangCode, String secondToken, String secondLangCode) {
    // first set up the parts of the query to capture the first token from override
    // search in both places to ensure we only make one call to delete all overrides containing this token
    org.opensearch.index.query.BoolQueryBuilder firstTokenIsToken1 = org.opensearch.index.query.QueryBuilders.boolQuery()
        .must(org.opensearch.index.query.QueryBuilders.termQuery("token1", firstToken))
        .must(org.opensearch.index.query.QueryBuilders.termQuery("lang1", firstLangCode))
        .must(org.opensearch.index.query.QueryBuilders.termQuery("lang2", secondLangCode));
    org.opensearch.index.query.BoolQueryBuilder firstTokenIsToken2 = org.opensearch.index.query.QueryBuilders.boolQuery()
        .must(org.opensearch.index.query.QueryBuilders.termQuery("token2", firstToken))
        .must(org.opensearch.index.query.QueryBuilders.termQuery("lang2", firstLangCode))
        .must(org.opensearch.index.query.QueryBuilders.termQuery("lang1", secondLangCode));

    if (secondToken != null) {
      // if secondToken is provided make sure we only remove the one override
      firstTokenIsToken1.must(org.opensearch.index.query.QueryBuilders.termQuery("token2", secondToken));
      firstTokenIsToken2.must(org.opensearch.index.query.QueryBuilders.termQuery("token1", secondToken));
    }

    return org.opensearch.index.query.QueryBuilders.boolQuery()
        .should(firstTokenIsToken1)
        .should(firstTokenIsToken2);
  }
}
