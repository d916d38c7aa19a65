/*
 * Groups token pairs under a single language pair and entity type, with an optional count. The
 * static factory folds a list of single-override beans into one such group.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Value;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TokenOverrideRB {

  String lang1;
  String lang2;
  String entity_type;
  /**
   * The no-args constructor starts this as an empty list.
   */
  List<TokenPairRB> token_pairs = new ArrayList<>();
  /**
   * Jackson leaves count out of the JSON whenever it is null.
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  Long count;

  @Value("${rni-params.override-score:0.74}")
  private static double overrideScore;


  public static TokenOverrideRB fromSingleTokenOverrideRBList(List<SingleTokenOverrideRB> tokenOverrides) {
    // A null list throws here on isEmpty, while an empty list returns null rather than an empty
    // group.
    if (tokenOverrides.isEmpty()) {
      return null;
    }
    // The language codes and entity type come from element 0 alone, and an empty entity-type list
    // there makes get(0) throw; for example, two overrides give two TokenPairRBs in input order,
    // each with its indicator as type, while count stays null.
    return TokenOverrideRB.builder()
        .lang1(tokenOverrides.get(0).getToken1LangCode())
        .lang2(tokenOverrides.get(0).getToken2LangCode())
        .entity_type(tokenOverrides.get(0).getEntityTypes().get(0))
        .token_pairs(tokenOverrides.stream()
            .map(override -> TokenPairRB.builder()
                .token1(override.getToken1())
                .token2(override.getToken2())
                .type(override.getIndicator())
                .build())
            .collect(Collectors.toList()))
        .build();
  }
}
