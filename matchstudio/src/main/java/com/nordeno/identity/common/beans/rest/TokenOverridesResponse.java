/*
 * Response bean linking a language-pair code, one first-side token and its language code to a list
 * of Token2OverridesRB entries.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TokenOverridesResponse {
  String langPairCode;
  String token1;
  String token1LangCode;
  List<Token2OverridesRB> overrides;
}
