/*
 * Exposes REST endpoints under /rs/overrides/token for token overrides between tokens of a
 * language pair on a given server: normalizing one token, creating a batch, updating one, listing
 * by language pair or by token, listing the language pairs in use, and deleting overrides between
 * two tokens. Every handler is a thin pass-through to TokenOverridesService that builds or returns
 * a response bean. IOException from the service is rewrapped in MatchConfigurationException with
 * the original as cause. Only create, update and delete require the ADMIN role.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.TokenOverridesService;
import com.nordeno.identity.common.beans.rest.CreateTokenOverrideResponse;
import com.nordeno.identity.common.beans.rest.CreateTokenOverridesRequest;
import com.nordeno.identity.common.beans.rest.NormalizedTokenOverrideRB;
import com.nordeno.identity.common.beans.rest.NormalizedTokenResponse;
import com.nordeno.identity.common.beans.rest.OverrideTokens;
import com.nordeno.identity.common.beans.rest.SingleTokenOverrideRB;
import com.nordeno.identity.common.beans.rest.SupportedLanguagePairResponse;
import com.nordeno.identity.common.beans.rest.TokenOverridesResponse;
import com.nordeno.identity.common.beans.rest.UpdateTokenOverrideResponse;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rs/overrides/token")
public class TokenOverridesController {

  private final TokenOverridesService tokenOverridesService;

  @Autowired
  public TokenOverridesController(TokenOverridesService tokenOverridesService) {
    this.tokenOverridesService = tokenOverridesService;
  }

  /**
   * Needs no serverId and the service call throws no checked exception, so nothing is caught; the
   * token's normalized form for the given entity type and language is wrapped in a
   * NormalizedTokenResponse.
   */
  @GetMapping("normalizeToken")
  public NormalizedTokenResponse normalizeToken(
      @RequestParam String token,
      @RequestParam String entityType,
      @RequestParam String languageCode) {
    return NormalizedTokenResponse.builder()
        .normalizedToken(
            tokenOverridesService.normalizeToken(token, entityType, languageCode))
        .build();
  }

  @PreAuthorize("hasRole('ADMIN')")
  @PostMapping
  public CreateTokenOverrideResponse createTokenOverrides(
      @RequestParam String serverId,
      @RequestBody CreateTokenOverridesRequest overrideList) {
    try {
      // serverId arrives as a String and is parsed here; a value such as "12a" makes
      // Long.parseLong throw NumberFormatException, which is not an IOException and so is not
      // rewrapped.
      List<NormalizedTokenOverrideRB> normalized = tokenOverridesService
          .createTokenOverrides(Long.parseLong(serverId), overrideList.getOverrides());
      // The client gets back the normalized overrides the service returns, not the list it sent.
      return CreateTokenOverrideResponse.builder()
          .normalizedOverrides(normalized)
          .build();
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @PreAuthorize("hasRole('ADMIN')")
  @PutMapping
  public UpdateTokenOverrideResponse updateSingleTokenOverride(
      @RequestParam String serverId,
      @RequestBody SingleTokenOverrideRB singleTokenOverrideRB) {
    try {
      // Besides IOException, a MatchConfigurationException from the service is also caught and
      // rewrapped in a new one with the same message, so the client sees that message with the
      // original as cause.
      return tokenOverridesService
          .updateTokenOverride(Long.parseLong(serverId), singleTokenOverrideRB);
    } catch (IOException | MatchConfigurationException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @GetMapping(value = "all", produces = "application/json")
  public OverrideTokens getAllTokens(
      @RequestParam Long serverId,
      @RequestParam String langPairCode) {
    try {
      // langPairCode selects which pair's override tokens are returned and is passed through as
      // given.
      return tokenOverridesService.getAllOverrideTokens(serverId, langPairCode);
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @PreAuthorize("hasRole('ADMIN')")
  @DeleteMapping(produces = "application/json")
  public void deleteTokenOverrides(
      @RequestParam Long serverId,
      @RequestParam String token1,
      @RequestParam String token1LangCode,
      @RequestParam(required = false) String token2,
      @RequestParam String token2LangCode) {
    try {
      // token2 is optional, so null reaches the service when it is omitted and the service decides
      // what that means; token2LangCode stays required even then.
      tokenOverridesService
          .deleteAllTokenOverridesForTokens(
              serverId, token1, token1LangCode, token2, token2LangCode);
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @GetMapping(value = "used-language-pairs", produces = "application/json")
  public SupportedLanguagePairResponse getAllLanguagePairsForOverrides(
      @RequestParam(name = "serverId") Long serverId) {
    try {
      // The language pairs the service finds in use on this server are wrapped in the response
      // builder.
      return SupportedLanguagePairResponse.builder().supportedLanguagePairs(
              tokenOverridesService
                  .getExistingLanguagePairsForOverrides(serverId))
          .build();
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @GetMapping(produces = "application/json")
  public TokenOverridesResponse getAllTokenOverridesForTokenAndLanguagePair(
      @RequestParam("serverId") Long serverId,
      @RequestParam("langPairCode") String langPairCode,
      @RequestParam("token") String token,
      @RequestParam("tokenLangCode") String tokenLangCode) {
    try {
      // All four parameters are required, so Spring rejects a request missing any of them with a
      // 400 before this method runs.
      return tokenOverridesService
          .getAllTokenOverridesForTokenAndLanguagePair(
              serverId, langPairCode, token, tokenLangCode);
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }
}
