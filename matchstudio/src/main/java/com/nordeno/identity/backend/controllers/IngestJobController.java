/*
 * Exposes the /rs/ingest REST endpoints. Files are uploaded into ingest jobs for an index or for
 * accuracy evaluation, and jobs are started, listed and deleted. Each handler checks access with a
 * @PreAuthorize hasPermission rule on the id it receives, then hands the work to IngestJobService
 * and wraps the returned beans in a response built with a builder. Numeric ids arrive as strings
 * and are converted with Long.parseLong, so a non-numeric id fails with NumberFormatException.
 * Starting a job prepares its items synchronously and runs the job asynchronously, and an audit
 * entry is written for index items once the future completes.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.IngestJobService;
import com.nordeno.identity.backend.utils.AuditLogger;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyIngestJobItemResponse;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyIngestJobRB;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyJobResponse;
import com.nordeno.identity.common.beans.rest.IngestJobItemRB;
import com.nordeno.identity.common.beans.rest.IngestJobItemResponse;
import com.nordeno.identity.common.beans.rest.IngestJobRB;
import com.nordeno.identity.common.beans.rest.IngestJobResponse;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.model.GuessedDocumentType;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.util.SupportedMimeTypes;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rs/ingest")
public class IngestJobController {

    /**
     * Does the job lookup, ingestion, evaluation and bean conversion for every endpoint. It is set
     * once by constructor injection.
     */
    private final IngestJobService ingestJobService;

    /**
     * Used here only to load an index by id, for its delimiter when ingesting and for its name
     * when auditing.
     */
    private final RepositoryService repositoryService;

    @Autowired
    public IngestJobController(final IngestJobService ingestJobService,
                               final RepositoryService repositoryService) {
        this.ingestJobService = ingestJobService;
        this.repositoryService = repositoryService;
    }

    /**
     * Viewer rights on the job are enough. Every item stored under the job id is mapped to a
     * response bean.
     */
    @GetMapping(value = "{ingestJobId}",
                produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#ingestJobId, 'ingestJob', 'Viewer|Editor|Manager')")
    public IngestJobResponse getIngestJob(@PathVariable(value = "ingestJobId") String ingestJobId) {
        List<IngestJobItem> ingestJobItems = ingestJobService.findIngestJobsById(ingestJobId);

        List<IngestJobRB> ingestJobRBS = ingestJobService.getAllIngestJobs(ingestJobItems);

        return IngestJobResponse.builder().ingestJobs(ingestJobRBS).build();
    }

    /**
     * Uploads one file into the job named by the ingestJobId parameter. The permission is checked
     * on the index from the path, not on the job.
     */
    @PostMapping(value = "{indexId}",
                 consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#indexId, 'index', 'Editor|Manager')")
    public IngestJobItemResponse ingestDocumentForIndex(
            @RequestParam(value = "ingestJobId") String ingestJobId,
            @PathVariable(value = "indexId") String indexId,
            @RequestPart("file") MultipartFile file
    ) throws IOException, IdentityException, NullPointerException {
        // The index's own delimiter is looked up first and passed to the service with the file.
        String delimiter = repositoryService.getIndexById(Long.parseLong(indexId)).getDelimiter();
        IngestJobItemRB ingestJobItemRB = ingestJobService.ingestDocumentForIndexById(ingestJobId, Long.parseLong(indexId), file, delimiter);

        // The single new item is wrapped in a one-element list, so the response has the same shape
        // as multi-item responses.
        return IngestJobItemResponse.builder().ingestJobItems(Collections.singletonList(ingestJobItemRB)).build();
    }

    @DeleteMapping("{ingestJobId}")
    @ResponseStatus(HttpStatus.OK)
    @PreAuthorize("hasPermission(#ingestJobId, 'ingestJob', 'Editor|Manager')")
    public void deleteIngestJobById(@PathVariable(value = "ingestJobId") String ingestJobId) {
        ingestJobService.deleteIngestJobById(ingestJobId);
    }

    /**
     * The permission is checked against the job item id, and any of Viewer, Editor or Manager
     * passes.
     */
    @DeleteMapping("evaluate/{ingestJobItemId}")
    @ResponseStatus(HttpStatus.OK)
    @PreAuthorize("hasPermission(#ingestJobItemId, 'ingestJobItem', 'Viewer|Editor|Manager')")
    public void deleteEvaluateIngestJobById(@PathVariable(value = "ingestJobItemId") String ingestJobItemId)
            throws IdentityException {
        ingestJobService.deleteEvaluateJobByIngestJobItem(ingestJobItemId);
    }

    /**
     * Lists evaluation entries for all ingest job items of the project. The true flag is passed
     * through to the service unchanged.
     */
    @GetMapping(value = "evaluate/project/{projectId}",
                produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public EvaluateAccuracyJobResponse getEvaluateIngestJobs(@PathVariable String projectId) {

        List<IngestJobItem> ingestJobItems = ingestJobService.findAllIngestJobItemsForProject(Long.parseLong(projectId), true);
        List<EvaluateAccuracyIngestJobRB> evaluateAccuracyIngestJobRBS = ingestJobService.getEvaluateIngestJobs(ingestJobItems);

        return EvaluateAccuracyJobResponse.builder().evaluateIngestJobs(evaluateAccuracyIngestJobRBS).build();
    }

    /**
     * Produces the same evaluation listing as the project endpoint, limited to the items of one
     * job.
     */
    @GetMapping(value = "evaluate/{ingestJobId}",
                produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#ingestJobId, 'ingestJob', 'Viewer|Editor|Manager')")
    public EvaluateAccuracyJobResponse getEvaluateIngestJobById(
            @PathVariable(value = "ingestJobId") String ingestJobId) {
        List<IngestJobItem> ingestJobItems = ingestJobService.findIngestJobsById(ingestJobId);
        List<EvaluateAccuracyIngestJobRB> evaluateAccuracyIngestJobRBS = ingestJobService.getEvaluateIngestJobs(ingestJobItems);

        return EvaluateAccuracyJobResponse.builder().evaluateIngestJobs(evaluateAccuracyIngestJobRBS).build();
    }

    /**
     * The permission is checked on the projectId request parameter. The file's type is guessed
     * with no hint (null), and its detected header is sent along when the evaluation item is
     * ingested.
     */
    @PostMapping(value = "evaluate",
                 consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public EvaluateAccuracyIngestJobItemResponse ingestEvaluateDocument(
            @RequestParam(value = "ingestJobId") String ingestJobId,
            @RequestParam(value = "projectId") String projectId,
            @RequestPart("file") MultipartFile file) throws IOException {

        GuessedDocumentType guessedDocumentType = ingestJobService.guessDocumentTypeName(file, null);
        // The header is copied into a new ArrayList, so the service receives its own list. A null
        // header would throw NullPointerException in the ArrayList constructor.
        List<String> detectedHeader = new ArrayList<>(guessedDocumentType.getDetectedHeader());
        IngestJobItemRB ingestJobItemRB = ingestJobService.ingestEvaluateJobItems(Long.parseLong(projectId), ingestJobId, file,
                detectedHeader);

        // The stored item bean is converted into an evaluation item before it is wrapped in a
        // one-element list.
        return EvaluateAccuracyIngestJobItemResponse.builder()
                .evaluateAccuracyIngestJobItems(Collections.singletonList(
                        ingestJobService.getEvaluateAccuracyIngestJobItem(ingestJobItemRB)))
                .build();
    }

    /**
     * Replies 202 Accepted because the ingestion keeps running after the response is sent.
     */
    @PutMapping("{ingestJobId}/status")
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PreAuthorize("hasPermission(#ingestJobId, 'ingestJob', 'Editor|Manager')")
    public IngestJobResponse startJob(@PathVariable(value = "ingestJobId") String ingestJobId) throws IdentityException {
        // The user is read here, on the request thread. The completion callback may run on another
        // thread, where the thread-bound security context would not hold it.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The cast assumes the principal is a UserDetails; any other principal type throws
        // ClassCastException.
        UserDetails user = (UserDetails) authentication.getPrincipal();

        // Preparation must come first, because startIngestJob takes the prepared items as input.
        List<IngestJobItem> preparedJobItems = ingestJobService.prepareIngestJob(ingestJobId);
        CompletableFuture<List<IngestJobItem>> futureJobItems = ingestJobService.startIngestJob(ingestJobId, preparedJobItems);

        // thenAccept runs only if the future completes normally, so a job whose future fails
        // writes no audit entry.
        futureJobItems.thenAccept(jobItems -> jobItems.forEach(jobItem -> {
            // Only items flagged as index items are audited; other items are skipped.
            if (jobItem.isIndex()) {
                logIngestJobCompletion(jobItem, user.getUsername());
            }
        }));

        // The response is built from the prepared items, not from the future's result, so it
        // reflects their state before the asynchronous run finishes.
        List<IngestJobRB> ingestJobRBS = ingestJobService.getAllIngestJobs(preparedJobItems);

        return IngestJobResponse.builder().ingestJobs(ingestJobRBS).build();
    }

    /**
     * Treats an item as an index creation only when it is the sole ingest item counted for its
     * index. For example, a count of 1 gives an audit entry, while a count of 3 writes nothing.
     */
    private void logIngestJobCompletion(IngestJobItem jobItem, String actor) {
        boolean isIndexCreation = ingestJobService.countIngestJobItemsByIndexId(jobItem.getIndexId()) == 1L;

        if (isIndexCreation) {
            String indexName;
            // If the name lookup fails, a text holding the index id takes its place, so the audit
            // entry is still written.
            try {
                indexName = repositoryService.getIndexById(jobItem.getIndexId()).getIndexName();
            } catch (IdentityIngestException e) {
                indexName = "Error retrieving index name: indexId=" + jobItem.getIndexId();
            }

            // Only SUCCESSFUL and FAILED statuses produce an entry; any other status logs nothing.
            if (IngestStatusEnum.SUCCESSFUL.equals(jobItem.getStatus())) {
                AuditLogger.log("Create Index", true,
                        "Successfully created Index: " + indexName,
                        actor);
            } else if (IngestStatusEnum.FAILED.equals(jobItem.getStatus())) {
                AuditLogger.log("Create Index", false,
                        "Failed to create Index: " + indexName,
                        actor);
            }
        }
    }

    @GetMapping(value = "file-types",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public List<String> getSupportedFileTypes() {
        return SupportedMimeTypes.getAllSupportedMimeTypes();
    }
}
