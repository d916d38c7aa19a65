/*
 * Creates the shared sample content: a locked sample project, a record-compare template and a
 * match configuration tied to it, and the default parameter profile text in the dynamic-config
 * store. persistDefaultProject has to run before the template and match-configuration methods. It
 * sets sampleProjectId, which both of them use in their existence checks and in what they build.
 * Each method checks for existing data first, so repeated runs do not duplicate it. Limited mode,
 * read from MatchStudioGlobalConfiguration, drops RNI_ADDRESS fields from the template and picks
 * the limited configuration file.
 */
package com.nordeno.identity.backend.initializers;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.services.MatchConfigurationService;
import com.nordeno.identity.backend.services.ProjectService;
import com.nordeno.identity.backend.services.RecordCompareTemplateService;
import com.nordeno.identity.backend.utils.LocalMultipartFile;
import com.nordeno.identity.common.beans.rest.CreateProjectRB;
import com.nordeno.identity.common.beans.rest.MatchConfigurationRB;
import com.nordeno.identity.common.enums.RecordCompareDataTypesEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.RecordCompareTemplate;
import com.nordeno.identity.common.model.RecordCompareTemplateField;
import com.nordeno.identity.common.util.FileUtils;
import com.nordeno.identity.data.entities.ServerEntity;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.RecordCompareTemplateRepository;
import com.nordeno.identity.data.repositories.ServerRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Slf4j
@Component
@RequiredArgsConstructor
public class ProjectDataInitializer {
    /**
     * This is the same name ServerDataInitializer gives the server it seeds, so lookups here find
     * that row.
     */
    private static final String DEFAULT_SERVER_NAME = "Match Studio Elasticsearch Server";
    private static final String SAMPLE_RECORD_TEMPLATE_NAME = "Sample Record Compare Template";
    private static final String DEFAULT_PARAMETER_TYPE = "match_config_default";
    private static final String SAMPLE_MATCH_CONFIGURATION_NAME = "Sample Parameter Configuration";
    private static final String SAMPLE_PARAMETER_UNIVERSE_NAME = "SampleParameterConfiguration";
    private static final String SAMPLE_MATCH_CONFIGURATION_FILE = "parameter_profiles_SampleParameterConfiguration.yaml";
    /**
     * In limited mode this file is used instead of the one above; both are loaded from data/ on
     * the classpath.
     */
    private static final String LIMITED_DEMO_MATCH_CONFIGURATION_FILE = "parameter_profiles_SampleParameterConfigurationLimited.yaml";

    private final ServerRepository serverRepository;
    private final RecordCompareTemplateRepository recordCompareTemplateRepository;
    private final MatchConfigurationRepository matchConfigurationRepository;

    private final ProjectService projectService;
    private final RecordCompareTemplateService recordCompareTemplateService;
    private final RepositoryService repositoryService;
    private final MatchConfigurationService matchConfigurationService;

    /**
     * This field is set only by persistDefaultProject and stays null until that runs.
     */
    @Getter
    private Long sampleProjectId;

    public void persistDefaultProject() {
        // When a sample project already exists, only its id is cached and nothing is created.
        if (projectService.getSampleProject() != null) {
            sampleProjectId = projectService.getSampleProject().getId();
            return;
        }

        Long serverId;
        // Persist the demo project
        ServerEntity serverEntity = serverRepository.getServerEntityByServerName(DEFAULT_SERVER_NAME);
        // When no server has the default name, the project is created with server id 1.
        serverId = (serverEntity != null) ? serverEntity.getId() : 1L;

        // The project is locked and has empty permission and parameter-universe lists; its
        // description warns that every user shares it.
        CreateProjectRB defaultProject = CreateProjectRB.builder()
                .serverId(serverId)
                .title("Sample Project")
                .description("This is a shared sample project using the OFAC list and default parameters. "
                        + "Run searches, compare names, and view configurations with sanctions data. "
                        + "For privacy reasons, be aware that this sample project is shared with all users.")
                .permissions(new ArrayList<>())
                .parameterUniverseNames(new ArrayList<>())
                .isLocked(true)
                .build();

        // The id of the newly created project is cached for the two persist methods that follow.
        sampleProjectId = projectService.createProject(defaultProject).getId();
    }

    public void persistSampleRecordCompareTemplate(Yaml yaml, MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) throws IOException {
        // The check matches both the name and this project id, so a template with the same name
        // under another project does not block creation.
        boolean alreadyExists = recordCompareTemplateRepository.existsByTemplateNameAndProjectId(SAMPLE_RECORD_TEMPLATE_NAME, sampleProjectId);
        if (alreadyExists) {
            return;
        }

        List<RecordCompareTemplateField> fields = new ArrayList<>();
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("data/sample-record-compare-template-field.yml")) {
            for (Object object : yaml.loadAll(inputStream)) {
                RecordCompareTemplateField field = (RecordCompareTemplateField) object;
                // Example: a resource with five fields, one of them of type RNI_ADDRESS, yields
                // four fields in limited mode and all five otherwise.
                if (matchStudioGlobalConfiguration.isInLimitedMode() && field.getType().equals(RecordCompareDataTypesEnum.RNI_ADDRESS)) {
                    continue;
                }
                fields.add(field);
            }
        }

        // Create the sample record compare template
        RecordCompareTemplate recordCompareTemplate = RecordCompareTemplate.builder()
                .templateName(SAMPLE_RECORD_TEMPLATE_NAME)
                .projectId(sampleProjectId)
                .fields(fields)
                .build();

        // The template is created through the service with whatever fields remain, which may be an
        // empty list.
        recordCompareTemplateService.createRecordCompareTemplate(recordCompareTemplate);
    }

    public void persistDefaultParameterProfile() throws IOException {
        // Load default parameter profile
        if (!repositoryService.existDynamicConfigResponseEntityByTypeProfile(DEFAULT_PARAMETER_TYPE)) {
            String fileContent = "";
            try (InputStream inputStream = getClass().getClassLoader()
                    .getResourceAsStream("data/parameter_profiles.yaml")) {
                // If the resource is not on the classpath, fileContent stays empty and that empty
                // text is still saved, so the key exists and later runs skip it.
                if (inputStream != null) {
                    fileContent = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
                }

                // Add the default parameter profile to dynamic config
                repositoryService.saveDynamicConfigResponseEntity(DEFAULT_PARAMETER_TYPE, fileContent);
            }
        }
    }

    public void persistSampleMatchConfiguration(MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) throws IOException {
        // Like the template check, this is keyed by name and sampleProjectId.
        boolean alreadyExists = matchConfigurationRepository.existsByMatchConfigurationNameAndProjectId(
                SAMPLE_MATCH_CONFIGURATION_NAME, sampleProjectId);
        if (alreadyExists) {
            return;
        }

        // Get the default server ID
        ServerEntity serverEntity = serverRepository.getServerEntityByServerName(DEFAULT_SERVER_NAME);
        // As in persistDefaultProject, the server id falls back to 1 when the default server is
        // not found.
        Long serverId = 1L;
        if (serverEntity != null) {
            serverId = serverEntity.getId();
        }

        // Create match configuration request body
        MatchConfigurationRB matchConfigRB = MatchConfigurationRB.builder()
                .serverId(serverId)
                .projectId(sampleProjectId)
                .matchConfigurationName(SAMPLE_MATCH_CONFIGURATION_NAME)
                .parameterUniverseName(SAMPLE_PARAMETER_UNIVERSE_NAME)
                .extendedValuesEnabled(true)
                .build();

        File tempFile;
        // Either resource is copied to a temporary .yaml file with the prefix demomc, because the
        // upload takes a LocalMultipartFile built from a File.
        if (matchStudioGlobalConfiguration.isInLimitedMode()) {
           tempFile = FileUtils.copyResourceToTemporaryFile("data/" + LIMITED_DEMO_MATCH_CONFIGURATION_FILE, "demomc", ".yaml");
        } else {
           tempFile = FileUtils.copyResourceToTemporaryFile("data/" + SAMPLE_MATCH_CONFIGURATION_FILE, "demomc", ".yaml");
        }
        LocalMultipartFile demoMatchConfigurationFile = new LocalMultipartFile(tempFile, null);

        try {
            matchConfigurationService.uploadMatchConfiguration(demoMatchConfigurationFile, MatchConfigurationRB.fromMatchConfigurationRB(matchConfigRB));
        } catch (MatchConfigurationException | IdentityException e) {
            log.error("Failed to persist demo match configuration", e);
        }
    }
}
