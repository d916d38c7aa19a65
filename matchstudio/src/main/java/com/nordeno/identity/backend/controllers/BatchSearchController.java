/*
 * Exposes the batch search REST endpoints under /rs/batch-search. They cover uploading a file for
 * a job and editing, duplicating, starting, listing, paging through, deleting and exporting jobs.
 * Each handler parses its string ids to numbers and hands the work to BatchSearchService, with
 * IngestJobService detecting the upload's header row and DocumentService building per-record
 * exports. Most endpoints add a hasPermission check on an index or batch search id, evaluated by
 * the permission evaluator wired in the security config, on top of the login every /rs path needs.
 * Job responses pair each job with its failure records, loaded from the job's failures document
 * when one is set.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.BatchSearchService;
import com.nordeno.identity.backend.services.DocumentService;
import com.nordeno.identity.backend.services.IngestJobService;
import com.nordeno.identity.backend.utils.ControllerUtils;
import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.beans.rest.BatchSearchJobRB;
import com.nordeno.identity.common.beans.rest.BatchSearchJobResponse;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.model.BatchSearchRecord;
import com.nordeno.identity.common.model.BatchSearchRecordsResponse;
import com.nordeno.identity.common.model.BatchSearchResult;
import com.nordeno.identity.common.model.GuessedDocumentType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.SearchResponseEntities;
import com.nordeno.identity.common.model.SearchResponseForIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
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

/**
 * Accepts requests for batch search jobs and handles the request appropriately in the relevant services.
 */
@RestController
@Slf4j
@RequestMapping("/rs/batch-search")
public class BatchSearchController {

    private final BatchSearchService batchSearchService;
    private final IngestJobService ingestJobService;

    private final DocumentService documentService;

    @Autowired
    public BatchSearchController(BatchSearchService batchSearchService, IngestJobService ingestJobService, DocumentService documentService) {
        this.batchSearchService = batchSearchService;
        this.ingestJobService = ingestJobService;
        this.documentService = documentService;
    }

    /**
     * Guarded by the permission string 'Viewer|Editor|Manager' on the index named in the path; a
     * non-numeric indexId fails in Long.parseLong with NumberFormatException.
     */
    @PostMapping(value = {"file-upload/{indexId}"}, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Viewer|Editor|Manager')")
    public BatchSearchJobRB uploadFile(@RequestParam("batchSearchJobId") String batchSearchJobId, @RequestPart("file") MultipartFile file,
                                       @PathVariable String indexId)
            throws IOException, IdentityException {
        // The header columns are worked out from the file here and passed to the service alongside
        // the file itself and the parsed index id.
        return batchSearchService.uploadBatchSearchFile(batchSearchJobId, file, Long.parseLong(indexId), detectHeader(file), false);
    }

    private List<String> detectHeader(MultipartFile file) throws IOException {
        // Guesses the document type from the uploaded file with no second hint, then keeps only
        // its detected header.
        GuessedDocumentType guessedDocumentType = ingestJobService.guessDocumentTypeName(file, null);
        // Each header name is trimmed, so a column " Name " becomes "Name"; order is kept.
        return new ArrayList<>(guessedDocumentType.getDetectedHeader()).stream().map(String::trim).collect(Collectors.toList());
    }

    /**
     * The permission check here uses the two-argument hasPermission form on the whole request body
     * rather than an id and a type name.
     */
    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#batchSearchJobRB, 'Viewer|Editor|Manager')")
    public BatchSearchJobRB updateBatchSearchJob(@RequestBody BatchSearchJobRB batchSearchJobRB) throws IOException, IdentityException {
        // Starts empty so the response still carries a failures list when there is no failures
        // document or its lookup fails.
        List<IngestRecordFailure> failures = new ArrayList<>();
        if (batchSearchJobRB.getIngestRecordFailuresDocId() != null) {
            // Lookup errors are only logged at info level, so the job update below runs even when
            // the failures document cannot be read.
            try {
                failures = batchSearchService.getErrorDocumentForBatchSearch(batchSearchJobRB.getIngestRecordFailuresDocId(), batchSearchJobRB.getIndexId());
            } catch (IOException | IdentityException | RuntimeException exception) {
                log.info("updateBatchSearchJob", exception);
            }
        }
        // The update is keyed by the body's id; the body itself is converted to a job model before
        // being passed on.
        BatchSearchJob job = batchSearchService.updateBatchSearchJobForMapping(batchSearchJobRB.getId(), BatchSearchJobRB.fromBatchSearchJobRB(batchSearchJobRB));
        // The response pairs the updated job with the failures read before the update.
        return BatchSearchJobRB.fromBatchSearchJob(job, failures);
    }


    @GetMapping(value = {"duplicate/{batchSearchJobId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#batchSearchJobId, 'batchSearch', 'Viewer|Editor|Manager')")
    public BatchSearchJobRB duplicateBatchSearchJob(@PathVariable String batchSearchJobId)
            throws IOException, IdentityException {
        // The path id is passed on as a string, while the other handlers parse it to a number
        // first.
        return batchSearchService.duplicateBatchSearchJob(batchSearchJobId);
    }


    /**
     * The request body is the raw job id text, so a body of 17 starts job 17; it must be plain
     * digits for Long.parseLong to accept it.
     */
    @PutMapping("start")
    @PreAuthorize("hasPermission(#batchSearchJobId, 'batchSearch', 'Viewer|Editor|Manager')")
    public void performBatchSearch(@RequestBody String batchSearchJobId)
            throws IdentityException, IOException, InterruptedException {
        batchSearchService.performBatchSearch(Long.parseLong(batchSearchJobId));
    }


    @GetMapping(value = "{batchSearchJobId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#batchSearchJobId, 'batchSearch', 'Viewer|Editor|Manager')")
    public BatchSearchJobRB getBatchSearchJobById(@PathVariable String batchSearchJobId) throws IOException, IdentityException {
        BatchSearchJob batchSearchJob = batchSearchService.getBatchSearchJobById(Long.parseLong(batchSearchJobId));
        // As in the per-index listing, a job without a failures document has no failures. Lookup errors
        // propagate to the caller.
        List<IngestRecordFailure> failures = StringUtils.isEmpty(batchSearchJob.getIngestRecordFailuresDocId()) ? new ArrayList<>()
                : batchSearchService.getErrorDocumentForBatchSearch(batchSearchJob.getIngestRecordFailuresDocId(), batchSearchJob.getIndexId());
        return BatchSearchJobRB.fromBatchSearchJob(batchSearchJob, failures);
    }

    @GetMapping("tour-job-id")
    public Long getTourJobId() {
        return batchSearchService.getJobIdForTour();
    }

    @GetMapping(value = "index/{indexId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Viewer|Editor|Manager')")
    public BatchSearchJobResponse getAllBatchSearchJobResponseForIndex(@PathVariable String indexId) {
        // Jobs keep the order the service returns them in.
        List<BatchSearchJob> batchSearchJobs = batchSearchService.getAllBatchSearchJobsByIndexId(Long.parseLong(indexId));
        // The response is built empty and its job list is set after the loop has filled it.
        BatchSearchJobResponse batchSearchJobResponse = BatchSearchJobResponse.builder().build();
        List<BatchSearchJobRB> batchSearchJobRBS = new ArrayList<>();
        batchSearchJobs.forEach(batchSearchJob -> {
            List<IngestRecordFailure> failures;
            // Failures are loaded per job; an Elasticsearch, IO or identity error for one job is
            // logged and that job gets an empty list, so one broken failures document does not
            // fail the whole listing, while other runtime exceptions still propagate.
            try {
                // isEmpty treats both null and "" as meaning the job has no failures document.
                if (!StringUtils.isEmpty(batchSearchJob.getIngestRecordFailuresDocId())) {
                    failures = batchSearchService.getErrorDocumentForBatchSearch(batchSearchJob.getIngestRecordFailuresDocId()
                            , batchSearchJob.getIndexId());
                } else {
                    failures = new ArrayList<>();
                }
            } catch (ElasticsearchException | IOException | IdentityException e) {
                log.info("getAllBatchSearchJobResponseForIndex", e);
                failures = new ArrayList<>();
            }
            batchSearchJobRBS.add(BatchSearchJobRB.fromBatchSearchJob(batchSearchJob, failures));
        });
        batchSearchJobResponse.setBatchSearchJobs(batchSearchJobRBS);
        return batchSearchJobResponse;
    }

    @GetMapping(value = "paged-results/{batchSearchId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#batchSearchId, 'batchSearch', 'Viewer|Editor|Manager')")
    public BatchSearchRecordsResponse getBatchSearchRecords(@PathVariable String batchSearchId,
                                                            @RequestParam("offset") int offset,
                                                            @RequestParam("count") int count) throws IOException, IdentityException {
        // offset and count go to the service unchanged; the paging rules are applied there.
        return batchSearchService.getPagedBatchSearchRecords(Long.parseLong(batchSearchId), offset, count);
    }

    @GetMapping(value = "search-details/{batchSearchId}/record/{recordId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#batchSearchId, 'batchSearch', 'Viewer|Editor|Manager')")
    public SearchResponseForIndex getAllSearchResultsForRecord(@PathVariable String batchSearchId,
                                                               @PathVariable String recordId) throws IdentityException, IOException {
        // Both path ids are parsed as longs before the lookup, so a non-numeric id fails with
        // NumberFormatException.
        return batchSearchService.getSearchResponseForBatchSearch(Long.parseLong(batchSearchId), Long.parseLong(recordId));
    }

    @DeleteMapping("{batchSearchJobId}")
    @PreAuthorize("hasPermission(#batchSearchJobId, 'batchSearch', 'Viewer|Editor|Manager')")
    public void deleteBatchSearchById(@PathVariable String batchSearchJobId) throws IOException, IdentityException {
        batchSearchService.deleteBatchSearchById(Long.parseLong(batchSearchJobId));
    }

    @GetMapping("export-overview/{exportType}/{batchSearchId}")
    @PreAuthorize("hasPermission(#batchSearchId, 'batchSearch', 'Viewer|Editor|Manager')")
    public ResponseEntity<byte[]> getExportForBatchSearchOverview(@PathVariable String batchSearchId, @PathVariable String exportType)
            throws IOException, IdentityException {
        // The job, its records, its index and its results are all loaded before the export type is
        // checked, so an unknown type still costs these reads before the error.
        BatchSearchJob batchSearchJob = batchSearchService.getBatchSearchJobById(Long.valueOf(batchSearchId));
        List<BatchSearchRecord> batchSearchRecords = batchSearchService.getBatchSearchRecordsForBatchSearch(Long.valueOf(batchSearchId));
        Index index = batchSearchService.getIndexById(batchSearchJob.getIndexId());
        List<BatchSearchResult> batchSearchResults = batchSearchService.getBatchSearchResults(batchSearchJob);
        // For an original file name people.csv, the download is named
        // people.csv_BatchSearchOverview.csv or people.csv_BatchSearchOverview.xlsx.
        String fileName = batchSearchJob.getOriginalFileName() + "_BatchSearchOverview";
        // Matching is exact and case-sensitive: "CSV" falls to the default branch and yields
        // IdentityInvalidRequestException.
        return switch (exportType) {
            case "csv" -> ControllerUtils.getExportResponseEntity("text/csv", fileName + ".csv",
                    batchSearchService.createCsvContent(batchSearchJob, index, batchSearchRecords, batchSearchResults));
            case "xlsx" ->
                    ControllerUtils.getExportResponseEntity("application/vnd.ms-excel", fileName + ".xlsx",
                            batchSearchService.createXlsxContent(batchSearchJob, index, batchSearchRecords, batchSearchResults));
            default -> throw new IdentityInvalidRequestException("Invalid export type: " + exportType);
        };
    }

    @GetMapping("export-details/{exportType}/{batchSearchId}/record/{recordId}")
    @PreAuthorize("hasPermission(#batchSearchId, 'batchSearch', 'Viewer|Editor|Manager')")
    public ResponseEntity<byte[]> getExportForBatchSearchDetails(@PathVariable String batchSearchId, @PathVariable String recordId, @PathVariable String exportType) throws IdentityException, IOException {
        BatchSearchJob batchSearchJob = batchSearchService.getBatchSearchJobById(Long.valueOf(batchSearchId));
        // Results are the per-record search entities, which DocumentService formats together with
        // the job's index id.
        List<SearchResponseEntities> results = batchSearchService.getSearchResponseEntitiesForBatchSearch(Long.valueOf(batchSearchId), Long.valueOf(recordId));
        // For people.csv and record 42, the name becomes people.csv_BatchSearchDetail_42 plus the
        // chosen extension.
        String fileName = batchSearchJob.getOriginalFileName() + "_BatchSearchDetail_"+ recordId;
        // Same exact matching as the overview export: only csv and xlsx are accepted, and anything
        // else raises IdentityInvalidRequestException.
        return switch (exportType) {
            case "csv" ->
                    ControllerUtils.getExportResponseEntity("text/csv", fileName + ".csv",
                            documentService.getExportCSVContent(results, batchSearchJob.getIndexId()));
            case "xlsx" ->
                    ControllerUtils.getExportResponseEntity("application/vnd.ms-excel", fileName + ".xlsx",
                            documentService.getExportXLSXContent(results, batchSearchJob.getIndexId()));
            default -> throw new IdentityInvalidRequestException("Invalid export type: " + exportType);
        };
    }
}
