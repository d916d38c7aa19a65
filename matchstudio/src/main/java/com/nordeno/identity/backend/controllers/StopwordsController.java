/*
 * Exposes REST endpoints under /rs/stopwords to add, list, retype and delete stop words per server
 * and language, and to list the languages a server supports. Each handler delegates to
 * StopWordService, with the serverId taken from a query parameter. Checked IOException and, where
 * thrown, InvalidNamedEntityTypeNameException from the service are rewrapped in
 * MatchConfigurationException with the original as cause; since none of these methods declares it,
 * that exception is unchecked. Adding, updating and deleting require the ADMIN role; the two
 * listing endpoints do not.
 */
package com.nordeno.identity.backend.controllers;

import com.basistech.util.InvalidNamedEntityTypeNameException;
import com.nordeno.identity.backend.services.StopWordService;
import com.nordeno.identity.common.beans.rest.CreateStopwordResponse;
import com.nordeno.identity.common.beans.rest.SingleStopWordRequest;
import com.nordeno.identity.common.beans.rest.StopWordResponse;
import com.nordeno.identity.common.beans.rest.SupportedLanguageRB;
import com.nordeno.identity.common.beans.rest.SupportedLanguageResponse;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.SupportedLanguage;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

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
@RequestMapping("/rs/stopwords")
public class StopwordsController {

  private final StopWordService stopWordService;

  @Autowired
  public StopwordsController(StopWordService stopWordService) {
    this.stopWordService = stopWordService;
  }

  @PreAuthorize("hasRole('ADMIN')")
  @PostMapping("/prefix")
  public CreateStopwordResponse createStopWord(
      @RequestParam Long serverId,
      @RequestBody SingleStopWordRequest singleStopWordRequest) {
    try {
      // The type is forced to "prefixes" whatever the client sent, so this endpoint only ever
      // creates prefix stop words.
      singleStopWordRequest.setStopWordType("prefixes");
      return CreateStopwordResponse.builder()
          .normalizedStopwords(
              stopWordService.createStopWord(serverId, singleStopWordRequest, false))
          .build();
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @GetMapping("/all")
  public StopWordResponse getAllStopWordByLanguageCode(
      @RequestParam("langCode") String langCode,
      @RequestParam("serverId") Long serverId) {
    try {
      // langCode is passed to the service as given, with no validation here.
      return stopWordService.getAllStopWordsForLangCode(langCode, serverId);
    } catch (IOException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @GetMapping("supported-languages")
  public SupportedLanguageResponse getListOfSupportedLanguages(
      @RequestParam("serverId") Long serverId) {
    // Each SupportedLanguage model is mapped to its REST bean; an empty list from the service
    // yields a response holding an empty list.
    List<SupportedLanguage> supportedLanguages = stopWordService.getAllSupportedLanguages(serverId);
    List<SupportedLanguageRB> supportedLanguageRBS = supportedLanguages.stream()
        .map(SupportedLanguageRB::fromSupportedLanguage).collect(Collectors.toList());
    return new SupportedLanguageResponse(supportedLanguageRBS);
  }

  @PreAuthorize("hasRole('ADMIN')")
  @PutMapping
  public CreateStopwordResponse updateEntityTypesForStopWord(
      @RequestParam Long serverId,
      @RequestBody SingleStopWordRequest singleStopWordRequest) {
    try {
      // Unlike createStopWord, this leaves the stop word type as the client sent it, so the
      // request body decides which kind of stop word is updated.
      return CreateStopwordResponse.builder()
          .normalizedStopwords(
              stopWordService.updateEntityTypeForStopWord(serverId, singleStopWordRequest))
          .build();
    } catch (
        IOException
        | InvalidNamedEntityTypeNameException exception) {
      throw new MatchConfigurationException(exception.getMessage(), exception);
    }
  }

  @PreAuthorize("hasRole('ADMIN')")
  @DeleteMapping
  public void deleteStopWord(
      @RequestParam String stopWord,
      @RequestParam String langCode,
      @RequestParam String stopWordType,
      @RequestParam long serverId) {
    try {
      // The query parameters are reordered to the service's order (type, language, server, word),
      // and the last argument is always null from this endpoint.
      stopWordService.deleteStopWordByQuery(stopWordType, langCode, serverId, stopWord, null);
    } catch (IOException | InvalidNamedEntityTypeNameException e) {
      throw new MatchConfigurationException(e.getMessage(), e);
    }
  }
}
