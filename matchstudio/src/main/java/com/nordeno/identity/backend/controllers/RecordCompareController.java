package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.CompareService;
import com.nordeno.identity.backend.services.MatchConfigurationService;
import com.nordeno.identity.backend.services.RecordCompareTemplateService;
import com.nordeno.identity.common.beans.rest.NewRecordCompareTemplateRB;
import com.nordeno.identity.common.beans.rest.RecordCompareQueryRB;
import com.nordeno.identity.common.beans.rest.RecordCompareTemplateRB;
import com.nordeno.identity.common.beans.rest.RecordCompareTemplateResponse;
import com.nordeno.identity.common.exceptions.IdentityException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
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

@RestController
@RequestMapping("/rs/record-compare")
public class RecordCompareController {

    private final RecordCompareTemplateService recordCompareTemplateService;
    private final MatchConfigurationService matchConfigurationService;
    private final CompareService compareService;

    @Autowired
    public RecordCompareController(RecordCompareTemplateService recordCompareTemplateService,
            MatchConfigurationService matchConfigurationService, CompareService compareService) {
        this.recordCompareTemplateService = recordCompareTemplateService;
        this.matchConfigurationService = matchConfigurationService;
        this.compareService = compareService;
    }

    /**
     * Runs a record compare operation on the supplied record properties.
     *
     * @param projectId              the project containing the match configuration
     * @param recordCompareQueryRB   model containing pairwise enabled parameters set, configuration for the operation, and
     *                               records to be compared
     * @return the model containing the pairs of records scored against each other
     */
    @PostMapping(produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ResponseEntity<String> compareRecords(@RequestParam("projectId") Long projectId,
                                                 @RequestBody RecordCompareQueryRB recordCompareQueryRB)
            throws IOException, IdentityException {
        // The compare result is serialized with toString and returned as a raw string body.
        ResponseEntity<String> response = new ResponseEntity<>(compareService.pairwiseRecordCompare(
                projectId, recordCompareQueryRB).toString(), HttpStatus.OK);
        // The last-run date is recorded only after the compare returns without throwing, and only
        // when properties and a parameter universe were supplied.
        if (response.getStatusCode() == HttpStatus.OK && recordCompareQueryRB.getProperties() != null && recordCompareQueryRB.getProperties().getParameterUniverse() != null) {
            // Unlike SearchController, this overload also takes the project id.
            matchConfigurationService.updateLastRunDate(recordCompareQueryRB.getProperties().getParameterUniverse(), projectId);
        }
        return response;
    }

    /**
     * Saves a record compare template to the database
     *
     * @param newRecordCompareTemplateRB the template to save to the database
     * @return the saved template
     */
    @PostMapping(value = "template", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermission(#newRecordCompareTemplateRB, 'Viewer|Editor|Manager')")
    public ResponseEntity<RecordCompareTemplateRB> createRecordCompareTemplate(@RequestBody NewRecordCompareTemplateRB newRecordCompareTemplateRB) {
        RecordCompareTemplateRB createdRecordCompareTemplate = recordCompareTemplateService.createRecordCompareTemplate(
                NewRecordCompareTemplateRB.toRecordCompareTemplate(newRecordCompareTemplateRB));
        // Creation answers 201 with the saved template, which may carry server-assigned fields.
        return ResponseEntity.status(HttpStatus.CREATED).body(createdRecordCompareTemplate);
    }

    /**
     * Updates a record compare template in the database
     *
     * @param recordCompareTemplateRB the update to apply to the template
     * @return the updated template
     */
    @PutMapping(value = "template", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermission(#recordCompareTemplateRB, 'Viewer|Editor|Manager')")
    public RecordCompareTemplateRB updateRecordCompareTemplate(@RequestBody RecordCompareTemplateRB recordCompareTemplateRB) {
        // Access is checked against the template in the request body, before conversion and
        // saving.
        return recordCompareTemplateService.updateRecordCompareTemplate(RecordCompareTemplateRB.toRecordCompareTemplate(recordCompareTemplateRB));
    }

    /**
     * Returns all templates for the given project
     *
     * @param projectId the project ID
     * @return all templates for the given project
     */
    @GetMapping(value = "template/project/{projectId}", produces = "application/json")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public RecordCompareTemplateResponse getRecordCompareTemplatesByProjectId(@PathVariable Long projectId) {
        return recordCompareTemplateService.getRecordCompareTemplatesByProjectId(projectId);
    }

    /**
     * Deletes the template with the given ID
     *
     * @param templateId the ID of the template to delete
     */
    @DeleteMapping(value = "template/{templateId}")
    @PreAuthorize("hasPermission(#templateId, 'recordCompareTemplate', 'Viewer|Editor|Manager')")
    public void deleteRecordCompareTemplate(@PathVariable Long templateId) {
        // Permission is resolved from the template id with the 'recordCompareTemplate' type, not
        // from a project id.
        recordCompareTemplateService.deleteRecordCompareTemplate(templateId);
    }
}
