/*
 * Exposes four POST endpoints under /rs/pairwise that pass a request body, a project id and a type
 * string to CompareService and return the service result, rendered with toString, as a 200 JSON
 * response. Each endpoint runs a permission check on the project id before its body executes. The
 * two universe variants then call MatchConfigurationService to record the last run date of the
 * supplied parameter universe. That call comes after the compare, so a compare that throws leaves
 * the date unchanged.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.CompareService;
import com.nordeno.identity.backend.services.MatchConfigurationService;
import com.nordeno.identity.common.beans.rest.PairwiseMatchRB;
import com.nordeno.identity.common.beans.rest.PairwiseMatchStringRB;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.model.PairwiseParamUniverse;
import com.nordeno.identity.common.model.PairwiseStringParamUniverse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/rs/pairwise")
public class CompareController {

    /**
     * Does the comparisons; every endpoint delegates to it and does no matching itself.
     */
    private final CompareService compareService;
    /**
     * Used only by the two universe endpoints, to stamp the run date after a compare.
     */
    private final MatchConfigurationService matchConfigurationService;

    @Autowired
    public CompareController(CompareService compareService, MatchConfigurationService matchConfigurationService) {
        this.compareService = compareService;
        this.matchConfigurationService = matchConfigurationService;
    }

    /**
     * The mapping has no path suffix, so this handles the plain POST on /rs/pairwise. The
     * hasPermission expression is evaluated against the projectId argument before the method runs,
     * and a denial means the compare is never called.
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ResponseEntity<String> pairwiseMatch(@RequestParam("type") String type,
                                                @RequestParam("projectId") String projectId,
                                                @RequestBody PairwiseMatchRB pairwiseMatchRB) throws IOException {

        // The service result is converted with toString, so its string form is exactly what the
        // client receives as the JSON body.
        return new ResponseEntity<>(compareService.pairwiseMatch(projectId, pairwiseMatchRB, type).toString(), HttpStatus.OK);
    }

    @PostMapping(value = "string", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ResponseEntity<String> pairwiseMatchString(@RequestParam("type") String type,
                                                @RequestParam("projectId") String projectId,
                                                @RequestBody PairwiseMatchStringRB pairwiseMatchStringRB) throws IOException {
        return new ResponseEntity<>(compareService.pairwiseMatchString(projectId, pairwiseMatchStringRB, type)
                .toString(), HttpStatus.OK);
    }

    @PostMapping(value = "universe", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ResponseEntity<String> pairwiseWithMatchConfig(
        @RequestParam("type") String type,
        @RequestParam("projectId") String projectId,
        @RequestBody PairwiseParamUniverse pairwiseParamUniverse) throws IOException, IdentityException {
        // The compare runs first; if it throws, the response is never built and the run date is
        // not touched.
        ResponseEntity<String> response = new ResponseEntity<>(
            compareService.pairwiseMatchWithUniverse(projectId, pairwiseParamUniverse, type).toString(), HttpStatus.OK);
        // The entity was just built with OK, so this branch runs whenever the compare returned.
        // projectId is parsed to long only here, so a non-numeric id throws NumberFormatException
        // after the compare has already run.
        if (response.getStatusCode() == HttpStatus.OK) {
            matchConfigurationService.updateLastRunDate(pairwiseParamUniverse.getParameterUniverse(), Long.parseLong(projectId));
        }
        return response;
    }

    @PostMapping(value = "string-universe", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ResponseEntity<String> pairwiseWithMatchConfigString(
        @RequestParam("type") String type,
        @RequestParam("projectId") String projectId,
        @RequestBody PairwiseStringParamUniverse pairwiseStringParamUniverse)
        throws IOException, IdentityException {
        // Same sequence as the universe endpoint above, but for the string-based parameter
        // universe body.
        ResponseEntity<String> response = new ResponseEntity<>(
            compareService.pairwiseMatchStringWithUniverse(projectId, pairwiseStringParamUniverse, type).toString(), HttpStatus.OK);
        if (response.getStatusCode() == HttpStatus.OK) {
            matchConfigurationService.updateLastRunDate(pairwiseStringParamUniverse.getParameterUniverse(), Long.parseLong(projectId));
        }
        return response;
    }
}
