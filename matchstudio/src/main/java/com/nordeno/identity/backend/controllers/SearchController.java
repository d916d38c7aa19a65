/*
 * Runs searches against one index using a match configuration, either returning the scored results
 * as JSON or rendering them as a CSV or XLSX download. Both endpoints require view access to the
 * index and to the configuration named in the request body. Both resolve the optional entity type
 * and call SearchService.searchInIndex with the configured null score. Interruption, service, I/O
 * and Elasticsearch failures are logged and rethrown as IdentityInvalidRequestException carrying
 * the original message.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.DocumentService;
import com.nordeno.identity.backend.services.MatchConfigurationService;
import com.nordeno.identity.backend.services.SearchService;
import com.nordeno.identity.backend.utils.ControllerUtils;
import com.nordeno.identity.common.beans.rest.IndexSearchRB;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.SearchResponseEntities;
import com.nordeno.identity.common.model.SearchResponseForIndex;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.elasticsearch.ElasticsearchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/rs/search")
public class SearchController {
    private static final String ELASTICSEARCH_EXCEPTION_MESSAGE = "Elasticsearch is unavailable!";

    private final DocumentService documentService;
    private final SearchService searchService;
    private final MatchConfigurationService matchConfigurationService;
    private final RepositoryService repositoryService;

    /**
     * This value is passed to every search as scoreIfNull. It comes from
     * app.elasticsearch.scoreIfNull, or is 0.5 when that property is not set.
     */
    @Value("${app.elasticsearch.scoreIfNull:0.5}")
    private double scoreIfNull;

    @Autowired
    public SearchController(DocumentService documentService, SearchService searchService,
            MatchConfigurationService matchConfigService, RepositoryService repositoryService) {
        this.documentService = documentService;
        this.searchService = searchService;
        this.matchConfigurationService = matchConfigService;
        this.repositoryService = repositoryService;
    }

    /**
     * A missing parameter yields null, meaning no entity type. Any other value must match an
     * EntityType constant name exactly; otherwise valueOf throws IllegalArgumentException. That
     * happens before the callers' try blocks, so it is not wrapped.
     */
    private EntityType getEntityType(String entityType) {
        return entityType == null ? null : EntityType.valueOf(entityType);
    }

    /**
     * Only this endpoint records a last run date on the configuration. Its searchInIndex call
     * differs from the export only in the final argument, true here and false there.
     */
    @PostMapping("/search-index/{indexId}")
    @PreAuthorize("hasPermission(#indexId, 'index', 'Viewer|Editor|Manager') && " +
            "hasPermission(#fields.matchConfigurationId, 'parameterConfiguration', 'Viewer|Editor|Manager')")
    public ResponseEntity<SearchResponseForIndex> searchIndex(@RequestBody IndexSearchRB fields,
                                                              @PathVariable String indexId,
                                                              @RequestParam(value = "entityType", required = false) String eType) {
        EntityType entityType = getEntityType(eType);
        try {
            // indexId arrives as text and is parsed here. A non-numeric value throws
            // NumberFormatException, which none of the catch clauses handle.
            List<SearchResponseEntities> results = searchService.searchInIndex(fields,
                    Long.parseLong(indexId), scoreIfNull, entityType, true);
            ResponseEntity<SearchResponseForIndex> response = new ResponseEntity<>(new SearchResponseForIndex(results), HttpStatus.OK);

            if (response.getStatusCode() == HttpStatus.OK) {
                // Reached only when searchInIndex returned without throwing. The configuration id
                // from the body is parsed to long here.
                matchConfigurationService.updateLastRunDate(Long.parseLong(fields.getMatchConfigurationId()));
            }
            return response;
        } catch (final InterruptedException exception) {
            // Restores the thread's interrupt flag before converting the exception, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            log.error(ELASTICSEARCH_EXCEPTION_MESSAGE, exception);
            throw new IdentityInvalidRequestException(exception.getMessage());
        } catch (final IdentityException | IOException | ElasticsearchException exception) {
            log.error(ELASTICSEARCH_EXCEPTION_MESSAGE, exception);
            throw new IdentityInvalidRequestException(exception.getMessage());
        }
    }

    @PostMapping("/search-index/export/{exportType}/{indexId}")
    @PreAuthorize("hasPermission(#indexId, 'index', 'Viewer|Editor|Manager') && " +
            "hasPermission(#fields.matchConfigurationId, 'parameterConfiguration', 'Viewer|Editor|Manager')")
    public ResponseEntity<byte[]> exportSearch(@RequestBody IndexSearchRB fields,
                                               @PathVariable String indexId,
                                               @PathVariable String exportType,
                                               @RequestParam(value = "entityType", required = false) String eType) {
        EntityType entityType = getEntityType(eType);
        try {
            // The index is loaded for its name, which prefixes the download file name. An index
            // named people gives people_SearchResults.csv or people_SearchResults.xlsx.
            Index index = repositoryService.getIndexById(Long.parseLong(indexId));
            List<SearchResponseEntities> results = searchService.searchInIndex(fields,
                    Long.parseLong(indexId), scoreIfNull, entityType, false);
            String fileName = index.getIndexName() + "_SearchResults";

            // The export type is matched case-sensitively and only after the search has run. An
            // unknown type such as CSV still performs the search before the default branch throws.
            return switch (exportType) {
                case "csv" -> ControllerUtils.getExportResponseEntity(
                        "text/csv", fileName + ".csv", documentService.getExportCSVContent(
                                results, Long.parseLong(indexId)));
                case "xlsx" -> ControllerUtils.getExportResponseEntity(
                        "application/vnd.ms-excel", fileName + ".xlsx",
                        documentService.getExportXLSXContent(
                                results, Long.parseLong(indexId)));
                default -> throw new IdentityInvalidRequestException("Invalid export type: " + exportType);
            };
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
            log.error(ELASTICSEARCH_EXCEPTION_MESSAGE, exception);
            throw new IdentityInvalidRequestException(exception.getMessage());
        } catch (final IdentityException | IOException | ElasticsearchException exception) {
            log.error(ELASTICSEARCH_EXCEPTION_MESSAGE, exception);
            throw new IdentityInvalidRequestException(exception.getMessage());
        }
    }
}
