package com.nordeno.identity.data.actions.overrides;

import com.nordeno.identity.common.beans.rest.SingleTokenOverrideRB;
import com.nordeno.identity.common.beans.rest.TokenOverrideRB;
import com.nordeno.identity.common.beans.rest.TokenPairRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.indices.RefreshIndexAction;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.elasticsearch.client.Response;

/**
 * Method to handle override creation to the override endpoint of an RNI host. Will group up overrides by langs
 * and entity type for creation.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
@EqualsAndHashCode
@ToString
public final class CreateOverridesAction {

  /**
   * Creates overrides by grouping them into objects with the same lang code and entity type.
   *
   * @param dataClientService The data client service.
   * @param server The server configuration.
   * @param tokenOverrides The token overrides to be submitted.
   * @throws IOException If an I/O error occurs during the request.
   */
  public static void submit(
      DataClientService dataClientService,
      Server server,
      List<SingleTokenOverrideRB> tokenOverrides
  ) throws IOException {

    String overridePath = "/rni_plugin/_overrides";

    // Each override is split into one copy per entity type before grouping. For example, types
    // [PERSON, LOCATION] give two copies. An override with an empty entity type list produces no
    // copies and is never sent. The key joins token1 lang, token2 lang and the single type, so
    // each group shares all three.
    List<TokenOverrideRB> groupedOverrides = tokenOverrides
        .stream()
        // convert each override with multiple entity types to separate overrides with a single entity
        // type. This is needed to group by identical second lang_code and entity type combination
        .flatMap(tokenOverride -> tokenOverride
            .getEntityTypes()
            .stream()
            .map(entityType -> tokenOverride
                .toBuilder()
                .entityTypes(List.of(entityType))
                .build()))
        .collect(Collectors.groupingBy(tokenOverride -> tokenOverride.getToken1LangCode()
            + tokenOverride.getToken2LangCode()
            + tokenOverride.getEntityTypes().get(0)))
        .values()
        .stream()
        .map(TokenOverrideRB::fromSingleTokenOverrideRBList)
        .toList();

    // These defaults are applied before the server type is checked, so Elasticsearch and
    // OpenSearch receive identical bodies. Count is cleared on every group.
    for (TokenOverrideRB override : groupedOverrides) {
      // set count field to null
      override.setCount(null);
      for (TokenPairRB tokenPair : override.getToken_pairs()) {
        // if type field set by user for any token pair is null set it to
        // nickname
        if (tokenPair.getType() == null) {
          // Only pairs whose type is null get "nickname"; a type the user set is kept.
          tokenPair.setType("nickname");
        }
        // if force field set by user for any token pair is null set it to
        // false
        if (tokenPair.getForce() == null) {
          // Force is stored as the string "false", not a boolean.
          tokenPair.setForce(String.valueOf(false));
        }
      }
    }

    if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
      for (TokenOverrideRB override : groupedOverrides) {
        String requestBody = dataClientService.writeValueAsJsonString(override);
        Response response = dataClientService
            .getESRestClient(server)
            .performLowLevelRequest("POST", overridePath, requestBody);
        // Any status other than 200 stops at this group. Groups already posted stay created, and
        // the index refresh below is skipped.
        if (response.getStatusLine().getStatusCode() != 200) {
          String responseBody = dataClientService.getStringBody(response.getEntity());
          throw new MatchConfigurationException("Override creation was unsuccessful: " + responseBody);
        }
      }
    } else {
      for (TokenOverrideRB override : groupedOverrides) {
        String requestBody = dataClientService.writeValueAsJsonString(override);
        org.opensearch.client.Response response = dataClientService
            .getOSRestClient(server)
            .performLowLevelRequest("POST", overridePath, requestBody);
        if (response.getStatusLine().getStatusCode() != 200) {
          String responseBody = dataClientService.getStringBody(response.getEntity());
          throw new MatchConfigurationException("Override creation was unsuccessful: " + responseBody);
        }
      }
    }

    // A failed refresh is only logged here, because the overrides were already created.
    RefreshIndexAction refreshResponse = RefreshIndexAction.submit(
        dataClientService,
        server,
        "basis_overrides");
    if (refreshResponse.getStatusCode() != 200) {
      log.error("Error refreshing override index but creating override was complete");
    }
  }
}
