/*
 * Serves accuracy evaluations under /rs/accuracy: creating one, starting it, reading one or all
 * evaluations of a file, deleting them, and downloading summary or detail results as CSV
 * attachments. Creation loads the project through RepositoryService and refuses a second
 * evaluation for the same project, file and configuration before storing a QUEUED job. Starting is
 * a separate PUT that receives the evaluation id, so a client creates first and starts afterwards.
 * Ids arrive as strings and are mostly parsed to long here, and checked service exceptions are
 * largely rewrapped as IdentityEvaluationNotFoundException with a message naming the likely cause.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.EvaluateAccuracyService;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyRB;
import com.nordeno.identity.common.beans.rest.NewEvaluateAccuracyRB;
import com.nordeno.identity.common.beans.rest.evaluate.EvaluateAccuracyResponse;
import com.nordeno.identity.common.enums.EvaluateStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityEvaluationNotFoundException;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IngestJobItemNotFoundException;
import com.nordeno.identity.common.exceptions.MatchStudioEvaluationErrorException;
import com.nordeno.identity.common.model.EvaluateAccuracy;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.services.RepositoryService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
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
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/rs/accuracy")
public class EvaluateAccuracyController {

    /**
     * Owns evaluation storage, execution and CSV generation; this controller only converts ids,
     * sets headers and maps errors.
     */
    private final EvaluateAccuracyService evaluateAccuracyService;
    /**
     * Used only to load the project so its server id can be copied onto a new evaluation.
     */
    private final RepositoryService repositoryService;

    @Autowired
    public EvaluateAccuracyController(EvaluateAccuracyService evaluateAccuracyService, RepositoryService repositoryService) {
        this.evaluateAccuracyService = evaluateAccuracyService;
        this.repositoryService = repositoryService;
    }

    /**
     * Unlike the other endpoints, this permission check is given the whole request body rather
     * than an id, and no type name.
     */
    @PostMapping
    @PreAuthorize("hasPermission(#newEvalAccuracyRB, 'Viewer|Editor|Manager')")
    public ResponseEntity<EvaluateAccuracyRB> createEvaluation(@RequestBody NewEvaluateAccuracyRB newEvalAccuracyRB) {
        // The request bean is first turned into an EvaluateAccuracyRB so the server id can be
        // filled in from the project before the duplicate check and the model conversion.
        EvaluateAccuracyRB evaluateAccuracyRB = NewEvaluateAccuracyRB.toEvaluateAccuracyRB(newEvalAccuracyRB);
        ProjectEntity project = repositoryService.findProjectById(evaluateAccuracyRB.getProjectId());
        evaluateAccuracyRB.setServerId(project.getServerId());
        // Counts existing evaluations for this project, file and configuration. For example, a
        // count of 1 means the file was already run with this configuration, so the request is
        // rejected with MatchStudioEvaluationErrorException before anything is stored.
        int evalCount = evaluateAccuracyService
                .getAllEvaluationsByFileIdAndConfigurationIdAndProjectId(
                        evaluateAccuracyRB.getProjectId(),
                        evaluateAccuracyRB.getFileId(),
                        evaluateAccuracyRB.getConfigurationId());
        if (evalCount > 0) {
            throw new MatchStudioEvaluationErrorException("This file has already been evaluated with the given configuration ID");
        }

        try {
            // Date and status are set on the model here, so every new job starts as QUEUED at the
            // current server time, whatever the client sent.
            EvaluateAccuracy evaluateAccuracy = EvaluateAccuracyRB.fromEvaluateAccuracyRB(evaluateAccuracyRB);
            evaluateAccuracy.setEvalDate(ZonedDateTime.now());
            evaluateAccuracy.setStatus(EvaluateStatusEnum.QUEUED);
            // The returned object replaces the local one, so the 201 body reflects what the
            // service saved.
            evaluateAccuracy = evaluateAccuracyService.createEvaluateAccuracyJob(evaluateAccuracy);
            return new ResponseEntity<>(EvaluateAccuracyRB.fromEvaluateAccuracy(evaluateAccuracy), HttpStatus.CREATED);
        } catch (IngestJobItemNotFoundException e) {
            throw new IdentityEvaluationNotFoundException("Accuracy file not found.", e);
        } catch (IOException e) {
            throw new IdentityEvaluationNotFoundException("Parameter configuration not found.", e);
        } catch (IdentityException e) {
            throw new IdentityEvaluationNotFoundException("Issues creating a new Evaluation.", e);
        }
    }

    /**
     * The request body is the raw id string itself, not JSON; a non-numeric body throws
     * NumberFormatException from parseLong.
     */
    @PutMapping("start")
    @PreAuthorize("hasPermission(#evaluateAccuracyId, 'evaluateAccuracy', 'Viewer|Editor|Manager')")
    public void performEvaluation(@RequestBody String evaluateAccuracyId) throws IdentityException {
        try {
            // Only IOException is rewrapped here; an IdentityException from the service propagates
            // as declared.
            evaluateAccuracyService.performEvaluation(Long.parseLong(evaluateAccuracyId));
        } catch (IOException e) {
            throw new IdentityEvaluationNotFoundException("Exception thrown", e);
        }
    }

    /**
     * The all flag defaults to false and is passed unchanged to the service along with the parsed
     * id.
     */
    @GetMapping(value = "item/{evaluateAccuracyId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#evaluateAccuracyId, 'evaluateAccuracy', 'Viewer|Editor|Manager')")
    public EvaluateAccuracyRB getEvaluateAccuracyById(@PathVariable String evaluateAccuracyId,
                                                      @RequestParam(defaultValue = "false", required = false) boolean
                                                              all) {
        try {
            return EvaluateAccuracyRB.fromEvaluateAccuracy(
                    evaluateAccuracyService.getEvaluationById(Long.parseLong(evaluateAccuracyId), all));
        } catch (IdentityException e) {
            throw new IdentityEvaluationNotFoundException("Accuracy evaluation not found.", e);
        } catch (IOException e) {
            throw new IdentityEvaluationNotFoundException("Parameter configuration not found.", e);
        }
    }

    @GetMapping(value = "{fileId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#fileId, 'evaluationFileId', 'Viewer|Editor|Manager')")
    public EvaluateAccuracyResponse getAllEvaluationByFileId(@PathVariable String fileId,
                                                             @RequestParam double accuracyScore) {
        // accuracyScore is a required query parameter. It goes to the service with the parsed file
        // id, and the resulting list is wrapped in the response object.
        return EvaluateAccuracyResponse.builder()
                .evaluations(evaluateAccuracyService.getAllEvaluationsByFileId(Long.parseLong(fileId), accuracyScore))
                .build();
    }

    @DeleteMapping("{evaluateAccuracyId}")
    @PreAuthorize("hasPermission(#evaluateAccuracyId, 'evaluateAccuracy', 'Viewer|Editor|Manager')")
    public void deleteEvaluateAccuracy(@PathVariable String evaluateAccuracyId) {
        evaluateAccuracyService.deleteEvaluateAccuracy(Long.parseLong(evaluateAccuracyId));
    }

    @DeleteMapping("file/{evaluateFileId}")
    @PreAuthorize("hasPermission(#evaluateFileId, 'evaluationFileId', 'Viewer|Editor|Manager')")
    public void deleteEvaluateAccuracyByFile(@PathVariable String evaluateFileId) {
        // The file id is passed on as a string without parsing, unlike the single-evaluation
        // delete above.
        evaluateAccuracyService.deleteEvaluateAccuracyByFile(evaluateFileId);
    }

    @GetMapping(value = "evaluation-accuracy-id/{evaluationAccuracyId}/export-summary",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @PreAuthorize("hasPermission(#evaluationAccuracyId, 'evaluateAccuracy', 'Viewer|Editor|Manager')")
    public String getAccuracySummaryCsvFile(@PathVariable String evaluationAccuracyId,
                                            HttpServletResponse response) throws IOException, IdentityException {
        var csvContent = evaluateAccuracyService.generateSummaryCsvContent(evaluationAccuracyId);
        // The download name is the stored file name with every .csv occurrence removed, plus a
        // suffix; for example, claims.csv becomes claims_AccuracyEvaluationSummary.csv.
        var fileName = csvContent.getFileName().replace(".csv", "") + "_AccuracyEvaluationSummary.csv";
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        var cd = ContentDisposition
            .attachment()
            .filename(fileName)
            .build();
        // The attachment disposition makes browsers save the returned CSV text under fileName
        // instead of displaying it.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
        return csvContent.getFileContent();
    }

    @GetMapping(value = "evaluation-accuracy-id/{evaluationAccuracyId}/export-detail",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @PreAuthorize("hasPermission(#evaluationAccuracyId, 'evaluateAccuracy', 'Viewer|Editor|Manager')")
    public String getAccuracyDetailCsvFile(@PathVariable String evaluationAccuracyId,
                                           HttpServletResponse response) throws IOException, IdentityException {
        var csvContent = evaluateAccuracyService.generateDetailCsvContent(evaluationAccuracyId);
        // Same naming rule as the summary export, with the detail suffix.
        var fileName = csvContent.getFileName().replace(".csv", "") + "_AccuracyEvaluationDetail.csv";
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        var cd = ContentDisposition
            .attachment()
            .filename(fileName)
            .build();
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
        return csvContent.getFileContent();
    }

    @GetMapping(
        value = "evaluation-accuracy-id/{evaluationAccuracyId}/threshold/{threshold}/entity-type/{entityType}/export-detail",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @PreAuthorize("hasPermission(#evaluationAccuracyId, 'evaluateAccuracy', 'Viewer|Editor|Manager')")
    public String getAccuracyDetailByThresholdAndEntityType(@PathVariable String evaluationAccuracyId,
                                            @PathVariable String threshold,
                                            @PathVariable String entityType, HttpServletResponse response)
        throws IOException, IdentityException {
        // Threshold and entity type are forwarded unparsed to the service. The download uses the
        // same detail suffix as the unfiltered export, so a filtered and an unfiltered export of
        // one evaluation get the same file name.
        var csvContent = evaluateAccuracyService.generateDetailByThresholdAndEntityTypeCsvContent(evaluationAccuracyId, threshold,
            entityType);
        var fileName = csvContent.getFileName().replace(".csv", "") + "_AccuracyEvaluationDetail.csv";
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        var cd = ContentDisposition
            .attachment()
            .filename(fileName)
            .build();
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, cd.toString());
        return csvContent.getFileContent();
    }
}
