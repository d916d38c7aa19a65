/*
 * Runs one search against an index on that index's server and returns the matched entities.
 * Limited mode caps the number of results and, for counted calls, enforces and uses up a daily
 * search quota. The match configuration comes from the request or, if the request has none, from
 * the index, and it decides the parameter universe sent with the search. When an entity type is
 * given, every result is tagged with the same description of the searched type, taken from the
 * index's field mappings.
 */
package com.nordeno.identity.backend.services;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.rest.IndexSearchRB;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.SearchResponseEntities;
import com.nordeno.identity.common.model.SearchedEntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.search.SearchIndexAction;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SearchService {

    @Value("${search.graph.query-size:20}")
    private int querySize;

    /**
     * Read from configuration, false by default, and passed unchanged into every search
     * submission.
     */
    @Value("${app.elasticsearch.enableExactMatch:false}")
    private boolean enableExactMatch;

    private final DataClientService dataClientService;
    private final RepositoryService repositoryService;
    private final UsageService usageService;
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @Autowired
    public SearchService(final RepositoryService repositoryService,
                         final DataClientService dataClientService,
                         final UsageService usageService,
                         final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
        this.usageService = usageService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    public List<SearchResponseEntities> searchInIndex(final IndexSearchRB fields,
                                                      final Long indexId,
                                                      double scoreIfNull, EntityType entityType, boolean shouldCountForLimit)
            throws IdentityException, IOException, InterruptedException {
        // The quota is checked only when limited mode is on and the caller asks for the search to
        // count. It is checked before any lookup or search, so an exhausted quota does no work.
        if (matchStudioGlobalConfiguration.isInLimitedMode() && shouldCountForLimit &&
                usageService.getCurrentUsage().getSearchesRemaining() <= 0) {
            throw new IdentityException("Daily searches exhausted.");
        }

        final Index index = repositoryService.getIndexById(indexId);

        final Server server = repositoryService.findServerById(index.getServerId());

        // An empty or null request value falls back to the index's own configuration. "42" gives
        // 42, and a non-numeric value throws NumberFormatException.
        Long matchConfigId = StringUtils.isEmpty(fields.getMatchConfigurationId()) ?
                index.getMatchConfigurationId() : Long.parseLong(fields.getMatchConfigurationId());
        String parameterUniverse = repositoryService.getUniverseForMatchConfiguration(matchConfigId);

        // Limited mode always asks for 5 results. Otherwise the index's configured result size is
        // used.
        int searchResultsSize = matchStudioGlobalConfiguration.isInLimitedMode() ? 5 : index.getResultSize();
        final SearchIndexAction response = SearchIndexAction.submit(dataClientService,
                server,
                fields, index, searchResultsSize, scoreIfNull, entityType, parameterUniverse, enableExactMatch);
        List<SearchResponseEntities> responseEntities = response.getSearchResponseEntities();
        if (entityType != null) {
            // Only the first mapping marked as a name-type field and the first one marked as a
            // general name field are used. The entity type string is null when there is no such
            // mapping or the map has no entry for the requested type.
            IndexRMSMappingField nameTypeField = index.getFieldMappings().stream()
                    .filter(IndexRMSMappingField::isNameTypeField).findFirst().orElse(null);
            Map<EntityType, String> entityTypeMap = index.getFieldMappings().stream()
                    .filter(IndexRMSMappingField::isNameGeneralField).findFirst()
                    .map(IndexRMSMappingField::getEntityTypeMap).orElse(null);
            final String etString = entityTypeMap == null ? null : entityTypeMap.get(entityType);
            final SearchedEntityType searchedEntityType = new SearchedEntityType(etString, entityType, nameTypeField);
            // All results share one SearchedEntityType instance.
            responseEntities.forEach(re -> re.setSearchedEntityType(searchedEntityType));
        }
        // A search is used up only after the submission and tagging succeed, so an exception
        // thrown earlier leaves the quota unchanged.
        if (matchStudioGlobalConfiguration.isInLimitedMode() && shouldCountForLimit) {
            usageService.consumeSearch();
        }
        return responseEntities;
    }

}
