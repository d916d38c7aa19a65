/*
 * Serves /rs/match-config. It creates, imports, updates, reads, deletes and exports match
 * configurations, and lists supported languages and parameter universes. Creation and import
 * validate the request bean, convert it to the model, let MatchConfigurationService persist it and
 * convert the result back. Checked and configuration errors are rewrapped as
 * MatchConfigurationException. Reads overwrite each configuration's evaluations field with the
 * count of its evaluations plus its batch searches. Deletion removes the evaluations and batch
 * searches tied to the configuration, resets it on indexes, and then deletes the configuration
 * itself.
 */
package com.nordeno.identity.backend.controllers;

import com.nordeno.identity.backend.services.BatchSearchService;
import com.nordeno.identity.backend.services.EvaluateAccuracyService;
import com.nordeno.identity.backend.services.IndexService;
import com.nordeno.identity.backend.services.MatchConfigurationService;
import com.nordeno.identity.common.beans.rest.AvailableParameterUniversesRB;
import com.nordeno.identity.common.beans.rest.MatchConfigurationRB;
import com.nordeno.identity.common.beans.rest.MatchConfigurationResponse;
import com.nordeno.identity.common.beans.rest.NewMatchConfigurationRB;
import com.nordeno.identity.common.beans.rest.SupportedLanguagePairRB;
import com.nordeno.identity.common.beans.rest.SupportedLanguagePairResponse;
import com.nordeno.identity.common.beans.rest.SupportedLanguageRB;
import com.nordeno.identity.common.beans.rest.SupportedLanguageResponse;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.CsvContent;
import com.nordeno.identity.common.model.MatchConfiguration;
import com.nordeno.identity.common.model.ParameterUniverseHierarchy;
import com.nordeno.identity.common.model.SupportedLanguage;
import com.nordeno.identity.common.model.SupportedLanguagePair;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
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

@RestController
@RequestMapping("/rs/match-config")
public class MatchConfigurationController {

    /**
     * Owns configuration persistence, validation, parameter universes, languages and the export
     * file.
     */
    private final MatchConfigurationService matchConfigurationService;
    /**
     * Used for evaluation counts and to delete evaluations when a configuration is deleted.
     */
    private final EvaluateAccuracyService evaluateAccuracyService;
    /**
     * Used for batch search counts and to delete batch searches when a configuration is deleted.
     */
    private final BatchSearchService batchSearchService;
    /**
     * Used only when deleting, to reset indexes that use the deleted configuration.
     */
    private final IndexService indexService;

    @Autowired
    public MatchConfigurationController(MatchConfigurationService matchConfigurationService, EvaluateAccuracyService evaluateAccuracyService,
                                        BatchSearchService batchSearchService, IndexService indexService) {
        this.matchConfigurationService = matchConfigurationService;
        this.evaluateAccuracyService = evaluateAccuracyService;
        this.batchSearchService = batchSearchService;
        this.indexService = indexService;
    }

    /**
     * The permission rule receives the whole request body rather than an id. The new bean is
     * converted to a full bean before validation, so the validator sees the same type as in the
     * other endpoints.
     */
    @PostMapping
    @PreAuthorize("hasPermission(#newMatchConfigurationRB, 'Editor|Manager')")
    public MatchConfigurationRB createMatchConfiguration(@RequestBody NewMatchConfigurationRB newMatchConfigurationRB) {
        try {
            MatchConfigurationRB matchConfigurationRB = NewMatchConfigurationRB.toMatchConfigurationRB(newMatchConfigurationRB);

            matchConfigurationService.validateMatchConfigurationRB(matchConfigurationRB);

            MatchConfiguration matchConfiguration = matchConfigurationService.createMatchConfiguration(
                    MatchConfigurationRB.fromMatchConfigurationRB(matchConfigurationRB)
            );

            return MatchConfigurationRB.fromMatchConfiguration(matchConfiguration);
        } catch (MatchConfigurationException | IOException | IdentityException exception) {
            throw new MatchConfigurationException(exception.getMessage(), exception);
        }
    }

    /**
     * Imports a configuration from an uploaded file. The name, parameter universe and project come
     * from request parameters, not from the file.
     */
    @PostMapping(value = "import",
                 consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
                 produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermission(#projectId, 'project', 'Editor|Manager')")
    public MatchConfigurationRB uploadMatchConfiguration(@RequestPart("file") MultipartFile file,
                                                         @RequestParam("matchConfigurationName") String matchConfigurationName,
                                                         @RequestParam("parameterUniverseName") String parameterUniverseName,
                                                         @RequestParam("projectId") String projectId) {
        // Built outside the try block, so a non-numeric projectId throws NumberFormatException
        // unwrapped.
        MatchConfigurationRB matchConfigRB = MatchConfigurationRB.builder()
                .projectId(Long.parseLong(projectId))
                .matchConfigurationName(matchConfigurationName)
                .parameterUniverseName(parameterUniverseName)
                .build();

        try {
            // Validation runs before the file name is checked, so an invalid name is reported even
            // for a file of the wrong type.
            matchConfigurationService.validateMatchConfigurationRB(matchConfigRB);

            // The check is skipped when the file or its original name is null. Otherwise the name
            // must end in ".yml" or "yaml", so "rules.yml" and "rules.yaml" pass and "rules.json"
            // is rejected.
            if (file != null && file.getOriginalFilename() != null &&
                    !file.getOriginalFilename().endsWith(".yml") && !file.getOriginalFilename().endsWith("yaml")) {
                // Thrown inside the try block, so it is caught and wrapped once more with the same
                // message.
                throw new MatchConfigurationException("Unsupported file format");
            }

            MatchConfiguration matchConfiguration = matchConfigurationService.uploadMatchConfiguration(
                    file, MatchConfigurationRB.fromMatchConfigurationRB(matchConfigRB));

            return MatchConfigurationRB.fromMatchConfiguration(matchConfiguration);
        } catch (MatchConfigurationException | IOException | IdentityException exception) {
            throw new MatchConfigurationException(exception.getMessage(), exception);
        }
    }

    /**
     * The id comes from the request body, and the permission is evaluated against that body.
     */
    @PutMapping
    @PreAuthorize("hasPermission(#matchConfigurationRB, 'Editor|Manager')")
    public MatchConfigurationRB updateMatchConfigurationById(@RequestBody MatchConfigurationRB matchConfigurationRB)
            throws IOException, IdentityException {
        MatchConfiguration matchConfiguration = matchConfigurationService.updateMatchConfiguration(matchConfigurationRB.getId(),
                MatchConfigurationRB.fromMatchConfigurationRB(matchConfigurationRB));

        return MatchConfigurationRB.fromMatchConfiguration(matchConfiguration);
    }

    /**
     * withParams defaults to true and is passed on to control whether the service loads
     * parameters.
     */
    @GetMapping("{matchConfigurationId}")
    @PreAuthorize("hasPermission(#matchConfigurationId, 'parameterConfiguration', 'Viewer|Editor|Manager')")
    public MatchConfigurationRB getMatchConfigurationById(@PathVariable String matchConfigurationId,
                                                          @RequestParam(defaultValue = "true", required = false) boolean withParams)
            throws IOException, IdentityException {
        MatchConfiguration matchConfiguration = matchConfigurationService.getMatchConfigurationById(Long.parseLong(matchConfigurationId), withParams);
        // Replaces the stored evaluations value with the live total of evaluations plus batch
        // searches.
        matchConfiguration.setEvaluations(getCountOfEvalAndBatchSearchByMatchConfigurationId(Long.parseLong(matchConfigurationId)));

        return MatchConfigurationRB.fromMatchConfiguration(matchConfiguration);
    }

    /**
     * Each configuration gets its own total, which means two count calls per configuration; a
     * project with 4 configurations makes 8 calls.
     */
    @GetMapping("project/{projectId}")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public MatchConfigurationResponse getAllMatchConfigurationForProject(@PathVariable String projectId) {
        List<MatchConfiguration> matchConfigurations = matchConfigurationService.getAllMatchConfigurationsForProject(Long.parseLong(projectId));
        List<MatchConfigurationRB> response = new ArrayList<>();

        for (MatchConfiguration matchConfiguration : matchConfigurations) {
            matchConfiguration.setEvaluations(getCountOfEvalAndBatchSearchByMatchConfigurationId(matchConfiguration.getId()));
            response.add(MatchConfigurationRB.fromMatchConfiguration(matchConfiguration));
        }

        return new MatchConfigurationResponse(response);
    }

    /**
     * Restricted to the ADMIN role, not to a project permission.
     */
    @GetMapping("available-universes/{serverId}")
    @PreAuthorize("hasRole('ADMIN')")
    public AvailableParameterUniversesRB getAvailableUniversesForServer(@PathVariable String serverId) throws IOException {
        return matchConfigurationService.getAllParameterUniversesForServer(Long.parseLong(serverId));
    }

    /*
    Delete logic checks to ensure we aren't deleting the default parameter configuration, first.
     */
    @DeleteMapping("{matchConfigurationId}")
    @PreAuthorize("hasPermission(#matchConfigurationId, 'parameterConfiguration', 'Editor|Manager')")
    public void deleteMatchConfigurationById(@PathVariable String matchConfigurationId) {
        try {
            Long matchConfigurationIdLong = Long.parseLong(matchConfigurationId);

            // The configuration is loaded without parameters, only to read its parameter universe
            // name.
            MatchConfiguration mc = matchConfigurationService.getMatchConfigurationById(matchConfigurationIdLong, false);

            // The IllegalArgumentException thrown here is not in the catch list, so it propagates
            // unwrapped rather than as a MatchConfigurationException.
            if ("default".equals(mc.getParameterUniverseName())) {
                throw new IllegalArgumentException("Cannot delete the default parameter configuration.");
            }

            // Records keyed by this configuration id are handled first. The evaluation service
            // takes the id as the original string, while the other calls take the parsed Long.
            evaluateAccuracyService.deleteEvaluateAccuracyByConfigId(matchConfigurationId);

            batchSearchService.deleteAllBatchSearchForMatchConfiguration(matchConfigurationIdLong);

            indexService.resetDeletedMatchConfiguration(matchConfigurationIdLong);

            // The configuration row is deleted last, after the evaluations, batch searches and
            // index references tied to its id have been dealt with.
            matchConfigurationService.deleteMatchConfigurationById(matchConfigurationIdLong);
        } catch (IdentityException | IOException exception) {
            throw new MatchConfigurationException(exception.getMessage(), exception);
        }
    }

    /**
     * forceRefresh defaults to false and is passed to the service with the parsed project id,
     * which also drives the permission check.
     */
    @GetMapping("default-profiles")
    @PreAuthorize("hasPermission(#projectId, 'project', 'Viewer|Editor|Manager')")
    public ParameterUniverseHierarchy getDefaultParameterProfiles(
            @RequestParam(defaultValue = "false", required = false) boolean forceRefresh,
            @RequestParam String projectId
    )
            throws IOException, IdentityException {
        return matchConfigurationService.getDefaultParameterUniverseHierarchy(forceRefresh, Long.parseLong(projectId));
    }

    @GetMapping("supported-language-pair")
    public SupportedLanguagePairResponse getListOfSupportedLanguagePairs() {
        List<SupportedLanguagePair> supportedLanguagePairs = matchConfigurationService.getAllSupportedLanguagePairs();
        List<SupportedLanguagePairRB> supportedLanguagePairRBS = new ArrayList<>();

        supportedLanguagePairs.forEach(
                supportedLanguagePair -> supportedLanguagePairRBS.add(
                        SupportedLanguagePairRB.fromSupportedLanguagePair(supportedLanguagePair)
                )
        );

        return new SupportedLanguagePairResponse(supportedLanguagePairRBS);
    }

    /**
     * Also has no permission rule, and converts each supported language in list order.
     */
    @GetMapping("supported-language")
    public SupportedLanguageResponse getListOfSupportedLanguages() {
        List<SupportedLanguage> supportedLanguages = matchConfigurationService.getAllSupportedLanguages();
        List<SupportedLanguageRB> supportedLanguageRBS = new ArrayList<>();

        supportedLanguages.forEach(
                supportedLanguage -> supportedLanguageRBS.add(
                        SupportedLanguageRB.fromSupportedLanguage(supportedLanguage)
                )
        );

        return new SupportedLanguageResponse(supportedLanguageRBS);
    }

    /**
     * Sends the parameter profiles file as a download. The returned String becomes the response
     * body, and the file name given by the service goes into the Content-Disposition header.
     */
    @GetMapping(value = "export/{matchConfigurationId}",
                produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @PreAuthorize("hasPermission(#matchConfigurationId, 'parameterConfiguration', 'Viewer|Editor|Manager')")
    public String getAccuracyDetailCsvFile(@PathVariable String matchConfigurationId,
                                           HttpServletResponse response) {
        // The id stays a string here and is not parsed before reaching the service.
        CsvContent csvContent = matchConfigurationService.getParameterProfilesFile(matchConfigurationId);

        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + csvContent.getFileName());

        return csvContent.getFileContent();
    }

    /**
     * Adds the two counts. For example, 3 evaluations and 2 batch searches give 5, which the
     * callers store as the configuration's evaluations.
     */
    private Long getCountOfEvalAndBatchSearchByMatchConfigurationId(Long configurationId) {
        return evaluateAccuracyService.getCountOfEvaluationsByMatchConfigurationId(configurationId) +
                batchSearchService.getCountOfBatchSearchByMatchConfigurationId(configurationId);
    }
}
