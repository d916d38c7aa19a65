/*
 * Serves the REST endpoints under /rs/index that create, map, start, read, refresh and delete
 * indices, and that look up group field types and search server indices. Creating an index takes
 * two requests. First an uploaded or downloaded file is sniffed by the ingest job service for its
 * type, headers and preview rows, a stored index record is made and an ingest job is started. Then
 * a PUT to {indexId}/start builds the data client index and records SUCCESSFUL or FAILED. Read
 * endpoints build each IndexRB from the stored index, its ingest job items and, only when an
 * update is scheduled, its scheduler. Most endpoints are gated by @PreAuthorize on a project, an
 * index, the request body or the ADMIN role; the group-type and configuration lookups carry no
 * such check.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.services.BatchSearchService;
import com.nordeno.identity.backend.services.IndexSchedulerService;
import com.nordeno.identity.backend.services.IndexService;
import com.nordeno.identity.backend.services.IngestJobService;
import com.nordeno.identity.backend.utils.AuditLogger;
import com.nordeno.identity.common.beans.rest.ESIndicesResponse;
import com.nordeno.identity.common.beans.rest.ElasticsearchConfigurationRB;
import com.nordeno.identity.common.beans.rest.ImportedIndexResponse;
import com.nordeno.identity.common.beans.rest.IndexDetailsResponse;
import com.nordeno.identity.common.beans.rest.IndexRB;
import com.nordeno.identity.common.beans.rest.IndexResponse;
import com.nordeno.identity.common.beans.rest.IndexSchedulerRB;
import com.nordeno.identity.common.beans.rest.IndexURLRequestRB;
import com.nordeno.identity.common.beans.rest.IngestJobItemRB;
import com.nordeno.identity.common.beans.rest.IngestJobRB;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.enums.IndexCreationStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.exceptions.IndexCreationException;
import com.nordeno.identity.common.model.GuessedDocumentType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.parsers.DelimitedParser;
import com.nordeno.identity.common.util.MapUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE;

@Slf4j
@RestController
@RequestMapping("/rs/index")
public class IndexController {
    /**
     * Injected collaborators; all fields are final and set only in the constructor, so the
     * controller keeps no state of its own between requests.
     */
    private final IndexService indexService;
    private final IndexSchedulerService indexSchedulerService;
    private final BatchSearchService batchSearchService;
    private final IngestJobService ingestJobService;
    /**
     * Read only to ask whether limited mode is on when a new file is checked.
     */
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @Autowired
    public IndexController(IndexService indexService, IndexSchedulerService indexSchedulerService, BatchSearchService batchSearchService,
                           IngestJobService ingestJobService, MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.indexService = indexService;
        this.indexSchedulerService = indexSchedulerService;
        this.batchSearchService = batchSearchService;
        this.ingestJobService = ingestJobService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    /**
     * The permission check receives the whole request body rather than a project id. The file at
     * fileUrl is downloaded and then sent through the same path as an upload, with the URL passed
     * along so that it is stored with the index.
     */
    @PostMapping(value = "/url", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#request, 'Manager')")
    public IndexRB createIndexFromUrl(@RequestBody IndexURLRequestRB request) throws IOException {
        // The principal is cast to UserDetails, which throws ClassCastException for any other
        // principal type; the user is needed only for the username in the failure audit entry.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        UserDetails user = (UserDetails) authentication.getPrincipal();

        // The download runs before the helper's try block, so a failed download is thrown to the
        // caller without an audit entry.
        MultipartFile file = indexService.downloadAsMultipartFile(request.getFileUrl());
        IndexRB indexRB = createIndexFromMultipartFile(request.getProjectId(), request.getIndexName(),
                request.getDelimiter(), file, request.getDescription(), request.getFileUrl(), user);
        // The URL is set again on the returned bean so the response always carries the source URL.
        indexRB.setFileUrl(request.getFileUrl());

        return indexRB;
    }

    /**
     * Upload variant: delimiter and description are optional, and passing null as fileUrl marks
     * the index as coming from a local file.
     */
    @PostMapping(consumes = MULTIPART_FORM_DATA_VALUE, produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Manager')")
    public IndexRB createIndexFromFile(@RequestParam(value = "projectId") Long projectId,
                                       @RequestParam(value = "indexName") String indexName,
                                       @RequestParam(value = "delimiter", required = false) String delimiter,
                                       @RequestPart("file") MultipartFile file,
                                       @RequestPart(value = "description", required = false) String description) throws IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        UserDetails user = (UserDetails) authentication.getPrincipal();

        return createIndexFromMultipartFile(projectId, indexName, delimiter, file, description, null, user);
    }

    /**
     * Shared by both create endpoints. It validates the sniffed file, stores the index record,
     * starts one ingest job for the file and returns the index with that job and the flattened
     * preview rows attached.
     */
    private IndexRB createIndexFromMultipartFile(Long projectId, String indexName, String delimiter, MultipartFile file, String description, String fileUrl, UserDetails user) throws IOException, IdentityInvalidRequestException {
        try {
            // Reads the file contents, with the optional delimiter, to find the file type, header
            // names, nested and multivalue fields, and preview rows.
            GuessedDocumentType guessedDocumentType = ingestJobService.guessDocumentTypeName(file, delimiter);
            FileType fileType = guessedDocumentType.getFileTypeName();

            // In limited mode any non-delimited type is rejected here, before anything is stored
            // or ingested.
            if (matchStudioGlobalConfiguration.isInLimitedMode() && !DelimitedParser.DELIMITED_FILE_TYPES.contains(fileType)) {
                throw new IdentityInvalidRequestException("Only delimited file types are supported in limited mode");
            }

            // Headers are trimmed before the duplicate check so that names differing only by
            // surrounding spaces collide. For example, ["id", " id"] becomes ["id", "id"], the set
            // has size 1 and the list size 2, and the request is rejected.
            List<String> detectedHeaders = new ArrayList<>(guessedDocumentType.getDetectedHeader()).stream()
                    .map(String::trim)
                    .collect(Collectors.toList());

            if (new HashSet<>(detectedHeaders).size() < detectedHeaders.size()) {
                throw new IdentityInvalidRequestException("All data fields must be unique.");
            }

            // Each preview row is flattened by MapUtilities.flattenMap with an empty prefix; the
            // flattened rows are both passed to the index service and returned to the client.
            List<Map<String, Object>> previewRows = guessedDocumentType.getPreviewRows();
            previewRows = previewRows.stream().map(row -> MapUtilities.flattenMap(row, "")).collect(Collectors.toList());

            // Stores the index record using the trimmed headers, so the stored field names match
            // those that passed the uniqueness check.
            IndexRB indexRB = indexService.createIndexFromFile(projectId, indexName, detectedHeaders,
                    guessedDocumentType.getNestedFields(), guessedDocumentType.getMultivalueFields(), previewRows, fileType, description, delimiter, fileUrl);

            // A new random id per creation call names the ingest job for this file.
            String ingestJobId = UUID.randomUUID().toString();
            IngestJobItemRB ingestJobItemRB = ingestJobService.ingestDocumentForIndex(ingestJobId, IndexRB.fromIndexRB(indexRB), file, delimiter, false);
            // The response wraps the single ingest item in a one-item job, taking the job id from
            // the item returned by the service.
            IngestJobRB ingestJobRB = IngestJobRB.builder()
                    .id(ingestJobItemRB.getIngestJobId())
                    .ingestJobItems(Collections.singletonList(ingestJobItemRB))
                    .build();
            indexRB.setIngestJobs(Collections.singletonList(ingestJobRB));
            // The flattened preview rows replace whatever preview rows the service put on the
            // returned bean.
            indexRB.setPreviewRows(previewRows);

            return indexRB;
        } catch (Exception e) {
            AuditLogger.log("Create Index", false, "Failed to create index with name: " + indexName, user.getUsername());
            throw e;
        }
    }

    /**
     * Saves the mapping sent in the body, then rebuilds the response from the saved index plus its
     * current ingest jobs. Preview rows are copied from the request and default to an empty list
     * when absent, and the scheduler is looked up only when the saved index has an update
     * scheduled.
     */
    @PutMapping(produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexRB, 'Editor|Manager')")
    public IndexRB updateIndexForMapping(@RequestBody IndexRB indexRB) throws IdentityException {
        Index responseIndex = indexService.updateIndex(indexRB.getId(), IndexRB.fromIndexRB(indexRB));
        List<IngestJobItem> ingestJobs = ingestJobService.findAllIngestJobItemsByIndexId(indexRB.getId());
        responseIndex.setPreviewRows(Optional.ofNullable(indexRB.getPreviewRows()).orElse(new ArrayList<>()));

        IndexSchedulerRB indexSchedulerRB = responseIndex.isUpdateScheduled() ?
                indexSchedulerService.getIndexScheduler(responseIndex.getId())
                : null;

        return IndexRB.fromIndex(responseIndex, ingestJobService.getAllIngestJobs(ingestJobs), indexSchedulerRB);
    }

    /**
     * Second step of creation. It builds the data client index, refreshes its health, marks it
     * SUCCESSFUL and saves it. On IdentityException or IOException it does not throw. Instead it
     * reloads the index from the store, which discards any partial changes held in memory, marks
     * it FAILED, saves and audit-logs the failure, and returns the index as a normal response.
     */
    @PutMapping(value = "{indexId}/start", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Manager')")
    public IndexRB createIndex(@PathVariable String indexId) throws IdentityException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        UserDetails user = (UserDetails) authentication.getPrincipal();
        // Temp cleanup runs outside the try, so a failure here propagates without the index being
        // marked FAILED.
        ingestJobService.cleanTemp();

        try {
            Index index = indexService.getIndexById(Long.parseLong(indexId));
            index = indexService.createDataClientIndex(index);
            index = indexService.updateIndexHealth(index);
            index.setIndexCreationStatus(IndexCreationStatusEnum.SUCCESSFUL);
            // The status is saved only after the data client index exists and its health was read,
            // so SUCCESSFUL is never stored for a half-built index.
            indexService.updateIndex(Long.parseLong(indexId), index);

            List<IngestJobItem> ingestJobs = ingestJobService.findAllIngestJobItemsByIndexId(Long.parseLong(indexId));

            // The scheduler is always null here, whatever the index's schedule flag says.
            return IndexRB.fromIndex(index, ingestJobService.getAllIngestJobs(ingestJobs), null);

        } catch (IdentityException | IOException e) {
            // Other exceptions, such as NumberFormatException from a non-numeric indexId, are not
            // caught and skip this failure handling.
            log.error("Error creating index", e);
            Index index = indexService.getIndexById(Long.parseLong(indexId));
            index.setIndexCreationStatus(IndexCreationStatusEnum.FAILED);
            indexService.updateIndex(Long.parseLong(indexId), index);

            List<IngestJobItem> ingestJobs = ingestJobService.findAllIngestJobItemsByIndexId(Long.parseLong(indexId));
            AuditLogger.log("Create Index", false, "Failed to create index with name: " + index.getIndexName(), user.getUsername());

            return IndexRB.fromIndex(index, ingestJobService.getAllIngestJobs(ingestJobs), null);
        }
    }

    /**
     * A non-numeric indexId throws NumberFormatException from Long.parseLong; the scheduler is
     * fetched only when the index has an update scheduled.
     */
    @GetMapping(value = "{indexId}", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Viewer|Editor|Manager')")
    public IndexRB getIndexById(@PathVariable String indexId) throws IdentityException {
        Index index = indexService.getIndexById(Long.parseLong(indexId));
        List<IngestJobItem> ingestJobs = ingestJobService.findAllIngestJobItemsByIndexId(Long.parseLong(indexId));
        IndexSchedulerRB indexSchedulerRB = index.isUpdateScheduled() ?
                indexSchedulerService.getIndexScheduler(Long.parseLong(indexId))
                : null;

        return IndexRB.fromIndex(index, ingestJobService.getAllIngestJobs(ingestJobs), indexSchedulerRB);
    }

    /**
     * ADMIN only; lists every stored index on one server in the same form as the project listing.
     */
    @GetMapping(value = "server/{serverId}", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public IndexResponse getAllIndicesByServer(@PathVariable String serverId) {
        List<Index> indices = indexService.getIndicesByServer(Long.parseLong(serverId));
        return prepareIndexResponse(indices);
    }

    @GetMapping(value = "project/{projectId}", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public IndexResponse getAllIndicesByProject(@PathVariable String projectId) {
        List<Index> indices = indexService.getIndicesByProject(Long.parseLong(projectId));
        return prepareIndexResponse(indices);
    }

    /**
     * For n indices this makes one ingest-job lookup per index, plus one scheduler lookup for each
     * index with an update scheduled. An empty input gives a response with an empty indices list.
     */
    private IndexResponse prepareIndexResponse(List<Index> indices) {
        List<IndexRB> response = new ArrayList<>();
        indices.forEach(index -> {
            List<IngestJobItem> ingestJobs = ingestJobService.findAllIngestJobItemsByIndexId(index.getId());
            IndexSchedulerRB indexSchedulerRB = index.isUpdateScheduled() ?
                    indexSchedulerService.getIndexScheduler(index.getId())
                    : null;
            response.add(IndexRB.fromIndex(index, ingestJobService.getAllIngestJobs(ingestJobs), indexSchedulerRB));
        });

        return IndexResponse.builder().indices(response).build();
    }

    // Refreshes the stored health values of the index.
    @PutMapping("refresh/index/{indexId}")
    @PreAuthorize("hasPermission(#indexId, 'index', 'Viewer|Editor|Manager')")
    public void refreshIndex(@PathVariable Long indexId) throws IdentityException, IOException {
        // The updated index returned by updateIndexHealth is discarded, so this endpoint sends no
        // body.
        Index index = indexService.getIndexById(indexId);
        indexService.updateIndexHealth(index);
    }

    /**
     * Full delete. The data client index is removed first, so if that removal fails, the batch
     * searches, ingest job items and stored record all remain. IOException and IdentityException
     * from any step are wrapped in IndexCreationException.
     */
    @DeleteMapping("{indexId}")
    @PreAuthorize("hasPermission(#indexId, 'index', 'Manager')")
    public void deleteIndexById(@PathVariable String indexId) {
        try {
            Index index = indexService.getIndexById(Long.parseLong(indexId));
            // Permanent indices are refused before anything is touched.
            if (index.isPermanent()) {
                throw new IndexCreationException("Cannot delete permanent index");
            }
            indexService.deleteDataClientIndex(index);
            batchSearchService.deleteAllBatchSearchForIndex(Long.parseLong(indexId));
            ingestJobService.deleteIngestJobItemsByIndexId(Long.parseLong(indexId));
            indexService.deleteIndexById(Long.parseLong(indexId));
        } catch (IOException | IdentityException e) {
            throw new IndexCreationException("Issue deleting index.", e);
        }
    }

    // Deletes only the stored index item, without deleting the data client index
    @DeleteMapping("item/{indexId}")
    @PreAuthorize("hasPermission(#indexId, 'index', 'Manager')")
    public void deleteIndexItem(@PathVariable String indexId) throws IOException, IdentityException {
        // Uses the same permanent-index guard as the full delete, but any IOException or
        // IdentityException propagates unwrapped.
        Index index = indexService.getIndexById(Long.parseLong(indexId));
        if (index.isPermanent()) {
            throw new IndexCreationException("Cannot delete permanent index");
        }
        // Dependent batch searches and ingest job items are removed before the index record
        // itself.
        batchSearchService.deleteAllBatchSearchForIndex(Long.parseLong(indexId));
        ingestJobService.deleteIngestJobItemsByIndexId(Long.parseLong(indexId));
        indexService.deleteIndexById(Long.parseLong(indexId));
    }

    /**
     * Returns the static list of data types that have group mappings; no permission check applies.
     */
    @GetMapping(value = "group", produces = APPLICATION_JSON_VALUE)
    public List<ElasticsearchDataTypesEnum> getGroupEsTypes() {
        return GroupFieldMappingEnum.ELASTICSEARCH_DATA_TYPES_ENUMS;
    }

    @GetMapping(value = "group/{esDataType}", produces = APPLICATION_JSON_VALUE)
    public EnumSet<GroupFieldMappingEnum> getEnumsForDataType(@PathVariable String esDataType) {
        // The path text is passed to the service as given; the service decides how an unknown type
        // name is handled.
        return indexService.getGroupEnumSetByType(esDataType);
    }

    @GetMapping(value = "groups", produces = APPLICATION_JSON_VALUE)
    public Map<ElasticsearchDataTypesEnum, EnumSet<GroupFieldMappingEnum>> getAllGroups() {
        // Combines the two endpoints above by calling the per-type lookup with each enum's name().
        // A HashMap is used, so the key order in the response is not fixed.
        Map<ElasticsearchDataTypesEnum, EnumSet<GroupFieldMappingEnum>> response = new HashMap<>();
        List<ElasticsearchDataTypesEnum> groups = GroupFieldMappingEnum.ELASTICSEARCH_DATA_TYPES_ENUMS;
        groups.forEach(group -> response.put(group, indexService.getGroupEnumSetByType(group.name())));
        return response;
    }

    @GetMapping(value = "{esIndexName}/details", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public IndexDetailsResponse getIndexDetails(@PathVariable String esIndexName, @RequestParam(value = "serverId") Long serverId) throws IdentityException {
        // ADMIN only; reads the mapping details of a raw search index name on the given server.
        return indexService.getIndexMappingDetails(esIndexName, serverId);
    }

    @PostMapping(value = "/esIndex", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public IndexRB addIndexToRMS(@RequestBody ImportedIndexResponse index) throws IdentityException {
        // ADMIN only; registers an existing search index, described in the body, as a stored index
        // and returns it.
        return indexService.addIndexToRMS(index);
    }

    @GetMapping(value = "esIndices", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public ESIndicesResponse getElasticsearchIndices(@RequestParam(value = "serverId") Long serverId) throws IdentityException {
        // ADMIN only; lists the indices present on the given search server.
        return indexService.getListOfIndices(serverId);
    }

    @GetMapping(value = "/esConfig", produces = APPLICATION_JSON_VALUE)
    public ElasticsearchConfigurationRB getElasticsearchConfiguration() {
        return indexService.getElasticsearchConfiguration();
    }
}
