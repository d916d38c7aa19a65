/*
 * Manages match configurations: repository records that each name a parameter universe held on a
 * remote server and reached through DataClientService actions. Create, update and upload merge a
 * configuration's parameter overrides with the project's default hierarchy, replace the universe
 * on the server, refresh the params indices, and then read the hierarchy back from the server.
 * Default hierarchies are cached per project id behind a synchronized getter. Parameter validation
 * tables are loaded once, lazily, from a classpath definitions file before the first upload.
 * Exports turn a universe into a YAML profiles file with a version header, and uploads parse such
 * a file, validate it, drop values equal to the defaults and persist the rest.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.nordeno.identity.common.beans.rest.AvailableParameterUniversesRB;
import com.nordeno.identity.common.beans.rest.MatchConfigurationRB;
import com.nordeno.identity.common.beans.rest.ParameterProfilesMapRB;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.model.CsvContent;
import com.nordeno.identity.common.model.MatchConfiguration;
import com.nordeno.identity.common.model.ParameterGroup;
import com.nordeno.identity.common.model.ParameterUniverse;
import com.nordeno.identity.common.model.ParameterUniverseHierarchy;
import com.nordeno.identity.common.model.ProfileName;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.model.SupportedLanguage;
import com.nordeno.identity.common.model.SupportedLanguagePair;
import com.nordeno.identity.common.parsers.YamlParser;
import com.nordeno.identity.common.util.FileUtils;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.indices.RefreshIndexAction;
import com.nordeno.identity.data.actions.parameters.CreateParameterUniverseAction;
import com.nordeno.identity.data.actions.parameters.DeleteParameterUniverseAction;
import com.nordeno.identity.data.actions.parameters.GetParameterUniverseAction;
import com.nordeno.identity.data.actions.parameters.GetRNISettingsAction;
import com.nordeno.identity.data.actions.servers.GetRNIVersionInfoAction;
import com.nordeno.identity.data.entities.MatchConfigurationEntity;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.SupportedLanguagePairRepository;
import com.nordeno.identity.data.repositories.SupportedLanguageRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * A Spring singleton by default scope, so the default-hierarchy cache and the validation maps
 * below are shared by every request that reaches this service.
 */
@Slf4j
@Service
public class MatchConfigurationService {

    /**
     * Passed as the prefix argument to FileUtils.transferFile when an uploaded file is staged in
     * matchConfigDir.
     */
    private static final String DEFAULT_MATCH_CONFIG_FILE_PREFIX = "rms-config";
    /**
     * Type profile key used to fetch the stored dynamic config response, which is returned as the
     * export content for the default universe.
     */
    private static final String MATCH_CONFIG_TYPE_NAME = "match_config_default";
    /**
     * Serializes a ParameterUniverse into the JSON body of the create request.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Universe name that marks a project's default configuration. That configuration cannot be
     * updated, and its hierarchy is served from the per-project cache instead of being fetched by
     * name.
     */
    private static final String DEFAULT = "default";
    private final ModelMapper modelMapper;
    private final RepositoryService repositoryService;

    /**
     * Staging directory for uploaded YAML files; /tmp/ingest when the property is not set.
     */
    @Value("${app.evaluate.directory:/tmp/ingest}")
    private String matchConfigDir;
    /**
     * Written into the header comment of exported parameter profile files.
     */
    @Value("${app.version}")
    private String appVersion;

    /**
     * Default hierarchies keyed by project id. The map is created lazily and read or written only
     * inside the synchronized getDefaultParameterUniverseHierarchy. An entry is rebuilt only when
     * forceRefresh is passed.
     */
    private Map<Long, ParameterUniverseHierarchy> defaultParamUnivHierarchy;

    private final MatchConfigurationRepository matchConfigurationRepository;
    private final SupportedLanguageRepository supportedLanguageRepository;
    private final SupportedLanguagePairRepository supportedLanguagePairRepository;
    private final DataClientService dataClientService;

    /**
     * Numeric bounds keyed by parameter name, filled by initializeParameterValidationMaps. Hard
     * minimums and maximums reject uploaded values in validateParameter; sane bounds only mark a
     * configuration as using extended values.
     */
    private Map<String, Double> parameterMinimums;
    private Map<String, Double> parameterMaximums;
    private Map<String, Double> parameterSaneMinimums;
    private Map<String, Double> parameterSaneMaximums;
    /**
     * Assigned last during initialization and volatile, so a non-null value tells
     * uploadMatchConfiguration that all four bound maps are already filled.
     */
    private volatile Map<String, String> parameterTypes;

    @Autowired
    public MatchConfigurationService(ModelMapper modelMapper,
                                     MatchConfigurationRepository matchConfigurationRepository,
                                     SupportedLanguageRepository supportedLanguageRepository,
                                     SupportedLanguagePairRepository supportedLanguagePairRepository,
                                     RepositoryService repositoryService,
                                     DataClientService dataClientService) {
        this.modelMapper = modelMapper;
        this.matchConfigurationRepository = matchConfigurationRepository;
        this.supportedLanguageRepository = supportedLanguageRepository;
        this.supportedLanguagePairRepository = supportedLanguagePairRepository;
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
    }

    /**
     * Stamps creation and edit times with the current time, clears the last run date, and marks
     * the configuration as not uploaded and not advanced before the shared persist path runs.
     */
    public MatchConfiguration createMatchConfiguration(MatchConfiguration matchConfiguration)
        throws IOException, IdentityException {
        matchConfiguration.setCreatedOnDate(ZonedDateTime.now());
        matchConfiguration.setLastEditedDate(ZonedDateTime.now());
        matchConfiguration.setLastRunDate(null);
        matchConfiguration.setUpload(false);
        matchConfiguration.setAdvancedEnabled(false);
        return persistMatchConfiguration(matchConfiguration);
    }

    /**
     * Shared by create and upload. It fills a missing server id from the project, enforces name
     * uniqueness within the project, and then writes the universe to the server before saving the
     * record. When the hierarchy is null or empty, no remote write or save happens, and the input
     * returns with only the server id possibly filled.
     */
    private MatchConfiguration persistMatchConfiguration(MatchConfiguration matchConfiguration)
        throws IOException, IdentityException {
        // A configuration without an explicit server inherits the server of its project, and the
        // universe is then written to that server.
        if (matchConfiguration.getServerId() == null) {
            final ProjectEntity project = repositoryService.findProjectById(matchConfiguration.getProjectId());
            matchConfiguration.setServerId(project.getServerId());
        }

        // Checked before any remote call, so a duplicate name leaves the server's universes
        // unchanged.
        final boolean existsForProject = matchConfigurationRepository.existsByMatchConfigurationNameAndProjectId(
            matchConfiguration.getMatchConfigurationName(), matchConfiguration.getProjectId());

        if (existsForProject) {
            throw new MatchConfigurationException("Parameter configuration name must be unique per project.");
        }

        if (matchConfiguration.getParameterUniverseHierarchy() != null
            && !matchConfiguration.getParameterUniverseHierarchy().isEmpty()) {
            // The request's partial hierarchy is merged with the cached project defaults, and the
            // merged result is what the server receives as the full universe.
            final ParameterUniverseHierarchy hierarchyToWrite = ParameterUniverseHierarchy.merge(
                getDefaultParameterUniverseHierarchy(false, matchConfiguration.getProjectId()),
                matchConfiguration.getParameterUniverseHierarchy());
            final var parameterUniverse = ParameterUniverseHierarchy.toParameterUniverse(matchConfiguration.getParameterUniverseName(),
                hierarchyToWrite);
            // createParameterUniverse first deletes any universe with this name, so this replaces
            // an existing universe instead of adding to it.
            createParameterUniverse(parameterUniverse, matchConfiguration.getServerId(),
                matchConfiguration.getParameterUniverseName());
            // Read back from the server rather than reusing hierarchyToWrite, so the caller sees
            // what the server now returns for this universe name.
            final ParameterUniverseHierarchy paramUnivHier = getParameterUniverseHierarchy(matchConfiguration.getParameterUniverseName(),
                matchConfiguration.getProjectId(), matchConfiguration.getServerId());
            // Round-trips through the entity so the result carries fields set on save, such as the
            // id. The hierarchy and a zero evaluation count are then set on the mapped result.
            matchConfiguration = modelMapper.map(matchConfigurationRepository.save(modelMapper.map(matchConfiguration,
                    MatchConfigurationEntity.class)), MatchConfiguration.class);
            matchConfiguration.setParameterUniverseHierarchy(paramUnivHier);
            matchConfiguration.setEvaluations(0L);
        }

        return matchConfiguration;
    }

    /**
     * Loads the stored record with its parameters and copies only the name, the edit date and the
     * two flags from the request onto it. The universe rewrite uses the request's universe name,
     * project id and server id, not the stored record's. The record is saved even when no
     * hierarchy is supplied.
     */
    public MatchConfiguration updateMatchConfiguration(final Long id, final MatchConfiguration matchConfiguration)
        throws IdentityException, IOException {

        MatchConfiguration existingMatchConfiguration = getMatchConfigurationById(id, true);
        // The default universe is the merge base for every other configuration, so editing it here
        // is refused before anything changes.
        if (DEFAULT.equals(existingMatchConfiguration.getParameterUniverseName())) {
            throw new IllegalArgumentException("Cannot update the default parameter configuration.");
        }
        existingMatchConfiguration.setMatchConfigurationName(matchConfiguration.getMatchConfigurationName());
        // The edit date comes from the request as given, unlike createMatchConfiguration, which
        // stamps the current time.
        existingMatchConfiguration.setLastEditedDate(matchConfiguration.getLastEditedDate());
        existingMatchConfiguration.setAdvancedEnabled(matchConfiguration.isAdvancedEnabled());
        existingMatchConfiguration.setExtendedValuesEnabled(matchConfiguration.isExtendedValuesEnabled());

        if (matchConfiguration.getParameterUniverseHierarchy() != null
            && !matchConfiguration.getParameterUniverseHierarchy().isEmpty()) {
            final ParameterUniverseHierarchy hierarchyToWrite = ParameterUniverseHierarchy.merge(
                getDefaultParameterUniverseHierarchy(false, matchConfiguration.getProjectId()),
                matchConfiguration.getParameterUniverseHierarchy());
            final ParameterUniverse parameterUniverse = ParameterUniverseHierarchy.toParameterUniverse(matchConfiguration.getParameterUniverseName(),
                hierarchyToWrite);
            createParameterUniverse(parameterUniverse, matchConfiguration.getServerId(),
                matchConfiguration.getParameterUniverseName());
            final ParameterUniverseHierarchy paramUnivHier = getParameterUniverseHierarchy(matchConfiguration.getParameterUniverseName(),
                matchConfiguration.getProjectId(), matchConfiguration.getServerId());
            // The hierarchy read back from the server replaces the one loaded at the start; the
            // map to an entity just below decides what is stored.
            existingMatchConfiguration.setParameterUniverseHierarchy(paramUnivHier);
        }
        matchConfigurationRepository.save(modelMapper.map(existingMatchConfiguration, MatchConfigurationEntity.class));

        return existingMatchConfiguration;
    }

    /**
     * Loading with withParams set also contacts the server for the hierarchy, so this fails when
     * the parameters cannot be read, even though only the run date changes.
     */
    public void updateLastRunDate(final Long matchConfigurationId) throws IOException, IdentityException {
        final MatchConfiguration existingMatchConfiguration = getMatchConfigurationById(matchConfigurationId, true);
        existingMatchConfiguration.setLastRunDate(ZonedDateTime.now());
        matchConfigurationRepository.save(modelMapper.map(existingMatchConfiguration, MatchConfigurationEntity.class));
    }

    /**
     * Resolves the configuration by its universe name within the project, then goes through the
     * id-based overload.
     */
    public void updateLastRunDate(final String parameterUniverseName, final Long projectId)
        throws IOException, IdentityException {
        final Long matchConfigurationId =
            matchConfigurationRepository.findByParameterUniverseNameAndProjectId(parameterUniverseName, projectId)
                .getId();
        updateLastRunDate(matchConfigurationId);
    }

    /**
     * An unknown id surfaces as IdentityException. When withParams is true, the hierarchy is
     * fetched from the server through getParameterUniverseHierarchy; otherwise it stays as the
     * mapper left it.
     */
    public MatchConfiguration getMatchConfigurationById(final Long id, final boolean withParams)
        throws IdentityException, IOException {
        final MatchConfigurationEntity matchConfigurationEntity = matchConfigurationRepository.findById(id)
            .orElseThrow(IdentityException::new);
        final MatchConfiguration configuration = modelMapper.map(matchConfigurationEntity, MatchConfiguration.class);
        if (withParams) {
            final ParameterUniverseHierarchy paramUnivHier = getParameterUniverseHierarchy(
                configuration.getParameterUniverseName(),
                configuration.getProjectId(), configuration.getServerId());
            configuration.setParameterUniverseHierarchy(paramUnivHier);
        }

        return configuration;
    }

    public List<MatchConfiguration> getAllMatchConfigurations() {
        final List<MatchConfiguration> matchConfigurations = new ArrayList<>();
        matchConfigurationRepository.findAll().forEach(entity -> matchConfigurations.add(modelMapper.map(entity, MatchConfiguration.class)));
        return matchConfigurations;
    }

    /**
     * Lists universes found in the server's settings and reports, for each, whether no local
     * configuration on that server uses the name yet. Profile keys are split at the first slash:
     * keys "u1/a", "u1/b", "u2/c" and "plain" give u1 and u2. If a local configuration already
     * uses u1, the result is {u1: false, u2: true}.
     */
    public AvailableParameterUniversesRB getAllParameterUniversesForServer(final Long serverId) throws IOException {
        final List<String> paramConfigurations =
            matchConfigurationRepository.findAllByServerId(serverId)
                .stream()
                .map(MatchConfigurationEntity::getParameterUniverseName)
                .toList();
        final Server server = repositoryService.findServerById(serverId);
        final GetRNISettingsAction response = GetRNISettingsAction.submit(dataClientService, server);

        // A non-200 status means the profile keys cannot be read, so the whole lookup fails
        // instead of returning an empty result.
        if (response.getStatusCode() != 200) {
            throw new MatchConfigurationException("Error retrieving parameter universes.");
        }

        final List<String> paramUniverses = response.getParameterProfilesMap()
            .keySet()
            .stream()
            .filter(profile -> profile.contains("/"))
            .map(profile -> profile.split("/")[0])
            .filter(profile -> !"UniverseTest".equals(profile))
            .distinct()
            .toList();
        final Map<String, Boolean> universeToImported = new HashMap<>();
        paramUniverses.forEach(pu -> universeToImported.put(pu, !paramConfigurations.contains(pu)));
        return AvailableParameterUniversesRB.builder()
            .serverId(serverId)
            .parameterUniverses(universeToImported)
            .build();
    }

    public List<MatchConfiguration> getAllMatchConfigurationsForProject(final Long projectId) {
        return matchConfigurationRepository.findAllByProjectId(projectId)
            .stream()
            .map(entity -> modelMapper.map(entity, MatchConfiguration.class))
            .toList();
    }

    /**
     * Removes the universe from the server first; the repository row is deleted only if that
     * remote delete returns without throwing. Lookup failures are rethrown as
     * MatchConfigurationException with the cause attached.
     */
    public void deleteMatchConfigurationById(final Long matchConfigurationId) {
        try {
            final MatchConfiguration matchConfiguration =
                getMatchConfigurationById(matchConfigurationId, false);
            deleteParameterUniverse(matchConfiguration.getParameterUniverseName(),
                matchConfiguration.getServerId());
        } catch (IdentityException | IOException exception) {
            throw new MatchConfigurationException("Incorrect parameter configuration ID.", exception);
        }
        matchConfigurationRepository.deleteById(matchConfigurationId);
    }

    /**
     * Replaces a universe on the server. A prior delete by name is attempted, and any failure of
     * that delete is only logged, so creating a universe that does not exist yet still proceeds.
     * The create status is checked only after the index refresh, so the refresh runs even when the
     * create fails.
     */
    private void createParameterUniverse(final ParameterUniverse parameterUniverse, final Long serverId,
                                         final String parameterUniverseName) throws IOException {
        final Server server = repositoryService.findServerById(serverId);

        // A blank name skips the delete, and the create request is still sent.
        if (!StringUtils.isBlank(parameterUniverseName)) {
            try {
                final DeleteParameterUniverseAction deleteResponse =
                    DeleteParameterUniverseAction.submit(dataClientService, server, parameterUniverseName);
                if (deleteResponse.getStatusCode() != 200) {
                    log.warn("Error when clearing the parameter universe (" + parameterUniverseName
                        + ") from elasticsearch");
                }
            } catch (IOException | RuntimeException e) {
                log.warn("Error when clearing the parameter universe (" + parameterUniverseName
                    + ") from elasticsearch");
            }
        }

        final CreateParameterUniverseAction postResponse =
            CreateParameterUniverseAction.submit(dataClientService,
                server, OBJECT_MAPPER.writeValueAsString(parameterUniverse));
        // Refreshes every index matching "*params" so the new parameters can be found by the reads
        // that follow, such as getParameterUniverseHierarchy in the persist path.
        RefreshIndexAction.submit(dataClientService, server, "*params");
        if (postResponse.getStatusCode() != 200) {
            throw new MatchConfigurationException("Issues adding parameters");
        }
    }

    /**
     * Synchronized because the cache map is a plain HashMap shared across requests. A project's
     * default hierarchy is built from the full server settings, filtered to the default universe,
     * using the server of that project's default configuration. Any exception leaves the cache
     * unchanged, so the next call tries again.
     */
    public synchronized ParameterUniverseHierarchy getDefaultParameterUniverseHierarchy(boolean forceRefresh, final Long projectId)
        throws IOException {

        if (defaultParamUnivHierarchy == null) {
            defaultParamUnivHierarchy = new HashMap<>();
        }

        if (forceRefresh || !defaultParamUnivHierarchy.containsKey(projectId)) {
            MatchConfigurationEntity defaultMCEntity =
                matchConfigurationRepository.findByParameterUniverseNameAndProjectId(DEFAULT, projectId);

            // Every project must have a configuration whose universe name is default; without it,
            // no other configuration can be merged or compared.
            if (defaultMCEntity == null) {
                throw new MatchConfigurationException("Default parameter configuration not found for the current server.");
            }

            MatchConfiguration defaultMC = modelMapper.map(defaultMCEntity, MatchConfiguration.class);
            Server server = repositoryService.findServerById(defaultMC.getServerId());

            GetRNISettingsAction response = GetRNISettingsAction.submit(dataClientService, server);

            if (response.getStatusCode() != 200) {
                throw new MatchConfigurationException("Error retrieving settings.");
            }
            ParameterProfilesMapRB paramProfiles = response.getParameterProfilesMap();
            defaultParamUnivHierarchy.put(projectId,
                ParameterUniverseHierarchy.fromParameterProfilesMap(paramProfiles, DEFAULT));
        }

        return defaultParamUnivHierarchy.get(projectId);
    }

    /**
     * Three cases. The default universe comes from the cache. On servers with dynamic
     * configuration enabled, the named universe is fetched directly and returned without merging
     * defaults. Otherwise, the full settings are filtered to this name and merged with the project
     * defaults. A non-200 response in either remote case throws.
     */
    public ParameterUniverseHierarchy getParameterUniverseHierarchy(final String parameterUniverseName,
                                                                    final Long projectId,
                                                                    final Long serverId)
        throws IOException, IdentityException {
        if (DEFAULT.equals(parameterUniverseName)) {
            return getDefaultParameterUniverseHierarchy(false, projectId);
        }

        Server server = repositoryService.findServerById(serverId);

        if (server.isDynamicConfigurationEnabled()) {
            final GetParameterUniverseAction response = GetParameterUniverseAction.submit(dataClientService,
                server, parameterUniverseName);
            if (response.getStatusCode() == 200) {
                return ParameterUniverseHierarchy.fromParameterProfilesMap(response.getParameterProfilesMap(), null);
            }
            throw new MatchConfigurationException("Issue retrieving parameters. Parameters may not exist yet.");
        }
        GetRNISettingsAction response = GetRNISettingsAction.submit(dataClientService, server);
        if (response.getStatusCode() == 200) {
            final ParameterUniverseHierarchy retrievedHierarchy =
                ParameterUniverseHierarchy.fromParameterProfilesMap(response.getParameterProfilesMap(),
                    parameterUniverseName);
            return ParameterUniverseHierarchy.merge(getDefaultParameterUniverseHierarchy(false, projectId), retrievedHierarchy);
        }
        throw new MatchConfigurationException("Issue accessing the _get_settings RNI endpoint.");
    }

    /**
     * Unlike the delete inside createParameterUniverse, a non-200 status here is an error, so
     * deleteMatchConfigurationById keeps its record when the server refuses.
     */
    private void deleteParameterUniverse(final String parameterUniverseName, final Long serverId) throws IOException {
        final Server server = repositoryService.findServerById(serverId);
        final DeleteParameterUniverseAction response =
            DeleteParameterUniverseAction.submit(dataClientService, server, parameterUniverseName);
        if (response.getStatusCode() != 200) {
            throw new MatchConfigurationException("Error deleting parameter universe.");
        }
    }

    /**
     * Maps every stored language pair to the model type; an empty repository gives an empty list.
     */
    public List<SupportedLanguagePair> getAllSupportedLanguagePairs() {
        final List<SupportedLanguagePair> languagePairs = new ArrayList<>();
        supportedLanguagePairRepository.findAll().forEach(supportedLanguagePairEntity ->
            languagePairs.add(modelMapper.map(supportedLanguagePairEntity, SupportedLanguagePair.class)));
        return languagePairs;
    }

    public List<SupportedLanguage> getAllSupportedLanguages() {
        final List<SupportedLanguage> languages = new ArrayList<>();
        supportedLanguageRepository.findAll().forEach(supportedLanguageEntity ->
            languages.add(modelMapper.map(supportedLanguageEntity, SupportedLanguage.class)));
        return languages;

    }

    /**
     * Builds a downloadable YAML file named parameter_profiles_<universe>.yaml. The default
     * universe returns the stored config response unchanged. Other universes are rendered from the
     * configuration's hierarchy with a header naming the app and server versions. Every failure,
     * including a non-numeric id such as "abc", reaches the caller as MatchConfigurationException
     * with the ID message and the cause attached.
     */
    public CsvContent getParameterProfilesFile(final String matchConfigurationId) {
        String finalString = "";
        try {
            MatchConfiguration matchConfiguration = getMatchConfigurationById(Long.parseLong(matchConfigurationId), true);
            final String parameterUniverseName = matchConfiguration.getParameterUniverseName();
            if (DEFAULT.equals(parameterUniverseName)) {
                finalString = repositoryService.getDynamicConfigResponseByTypeProfile(MATCH_CONFIG_TYPE_NAME);
            } else {
                // The hierarchy is present because the configuration was loaded with withParams
                // set.
                final ParameterUniverse parameterUniverse = ParameterUniverseHierarchy.toParameterUniverse(parameterUniverseName,
                    matchConfiguration.getParameterUniverseHierarchy());
                final Server server = repositoryService.findServerById(matchConfiguration.getServerId());
                final GetRNIVersionInfoAction versionInfo;
                try {
                    versionInfo = GetRNIVersionInfoAction.submit(dataClientService, server);
                    if (versionInfo.getRniESVersion() == null || versionInfo.getRniSDKVersion() == null) {
                        // This exception is unchecked, so the catch just below catches it and
                        // wraps it again with the same message.
                        throw new MatchConfigurationException("Issue getting Match versions");
                    }
                } catch (IOException | RuntimeException e) {
                    throw new MatchConfigurationException("Issue getting Match versions", e);
                }
                // Profile names lose their universe prefix here, so the file can be uploaded under
                // a different universe name; uploads set the universe again through ProfileName.
                final Map<String, Map<String, Object>> profiles = getMapFromParameterUniverse(parameterUniverse,
                    parameterUniverseName);
                final ObjectMapper yamlObjectMapper = new ObjectMapper(new YAMLFactory());
                // The YAML version directive must come first, then the comment lines, and then the
                // serialized profiles.
                finalString = "%YAML 1.1\n";
                finalString += "# This parameter profiles file has been generated by Match Studio "
                    + appVersion + " and was exported from the Parameters page.\n";
                finalString +=
                    "# Parameter profiles contain all the settings that can be updated to tune Match for a data set.\n";

                // Every server type other than ELASTICSEARCH gets the OS wording here and in the
                // version line below.
                if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
                    finalString +=
                        "# This parameter profiles file should only be used with the following versions of Match for ES or Match SDK.\n";
                } else {
                    finalString +=
                        "# This parameter profiles file should only be used with the following versions of Match for OS or Match SDK.\n";
                }
                finalString += "# Match SDK version: " + versionInfo.getRniSDKVersion() + "\n";
                if (server.getServerType() == ServerTypeEnum.ELASTICSEARCH) {
                    finalString += "# Match for ES version: " + versionInfo.getRniESVersion() + "\n";
                } else {
                    finalString += "# Match for OS version: " + versionInfo.getRniESVersion() + "\n";
                }
                finalString += yamlObjectMapper.writeValueAsString(profiles);
            }
            return CsvContent.builder()
                .fileName("parameter_profiles_" + parameterUniverseName + ".yaml")
                .fileContent(finalString)
                .build();
        } catch (IdentityException | IOException | RuntimeException exception) {
            throw new MatchConfigurationException("Incorrect parameter configuration ID", exception);
        }
    }

    /**
     * The checks run in order and the first failure is thrown. Spaces and emptiness are checked on
     * the universe name, and emptiness and the leading digit on the configuration name.
     */
    public void validateMatchConfigurationRB(final MatchConfigurationRB matchConfigurationRB) {
        if (matchConfigurationRB.getParameterUniverseName().contains(" ")) {
            throw new MatchConfigurationException("Parameter configuration name cannot have spaces.");
        }
        if (matchConfigurationRB.getMatchConfigurationName().isEmpty()) {
            throw new MatchConfigurationException("Parameter configuration name is empty.");
        }
        // The empty check just above guarantees that charAt(0) has a character to read; for
        // example, "1st" is rejected here.
        if (Character.isDigit(matchConfigurationRB.getMatchConfigurationName().charAt(0))) {
            throw new MatchConfigurationException("Parameter configuration name cannot start with a digit.");
        }
        if (matchConfigurationRB.getParameterUniverseName().isEmpty()) {
            throw new MatchConfigurationException("Parameter configuration name is empty.");
        }
    }

    /**
     * Requires the validation maps, so they are loaded first. The file is staged on disk, parsed,
     * validated per parameter, reduced to values that differ from the project defaults, flagged
     * for extended values, and then persisted as an uploaded configuration. The staged file is
     * deleted in the finally block whether or not any step fails.
     */
    public MatchConfiguration uploadMatchConfiguration(final MultipartFile file,
                                                       final MatchConfiguration matchConfiguration)
        throws IOException, IdentityException {
        // Checked without the lock; initializeParameterValidationMaps checks again under its lock,
        // so concurrent first uploads load the definitions only once.
        if (parameterTypes == null) {
            initializeParameterValidationMaps();
        }

        final Path filePath = FileUtils.transferFile(file, DEFAULT_MATCH_CONFIG_FILE_PREFIX, matchConfigDir);

        try {
            // The parser receives a supplier and opens the staged file itself when it reads it.
            final YamlParser parser = new YamlParser(() ->
                new FileSystemResource(filePath.toFile()).getInputStream());
            final List<Object> elements = parser.getElements();

            final ParameterProfilesMapRB parameterProfiles =
                getAndValidateParameterProfilesFromYaml(elements, matchConfiguration.getParameterUniverseName());
            ParameterUniverseHierarchy paramUnivHierarchy =
                ParameterUniverseHierarchy.fromParameterProfilesMap(parameterProfiles, null);
            paramUnivHierarchy = omitDefaultValues(paramUnivHierarchy, matchConfiguration.getProjectId());
            // Computed after defaults are removed, so only values that differ from the defaults
            // can set the extended flag.
            matchConfiguration.setExtendedValuesEnabled(containsExtendedValues(paramUnivHierarchy));
            matchConfiguration.setCreatedOnDate(ZonedDateTime.now());
            matchConfiguration.setLastEditedDate(ZonedDateTime.now());
            matchConfiguration.setUpload(true);
            matchConfiguration.setParameterUniverseHierarchy(paramUnivHierarchy);
            return persistMatchConfiguration(matchConfiguration);
        } finally {
            Files.deleteIfExists(filePath);
        }
    }

    /**
     * Names missing from the definitions, and types other than the three below, always pass.
     * Bounds are inclusive, and a missing bound is infinite. For an integer with maximum 10, the
     * value 10 passes, 11 fails and 10.0 fails because it is not an Integer. A real accepts both
     * Integer and Double, and a boolean accepts only a Boolean.
     */
    private boolean validateParameter(final String paramName, final Object paramValue) {
        if (!parameterTypes.containsKey(paramName)) {
            return true;
        }

        final String paramType = parameterTypes.get(paramName);
        final Double minimum = parameterMinimums.getOrDefault(paramName, Double.NEGATIVE_INFINITY);
        final Double maximum = parameterMaximums.getOrDefault(paramName, Double.POSITIVE_INFINITY);
        switch (paramType) {
            case "real":
                if (paramValue instanceof Double || paramValue instanceof Integer) {
                    final double value = convertToDouble(paramValue);
                    return value <= maximum && value >= minimum;
                }
                return false;
            case "integer":
                if (paramValue instanceof Integer) {
                    return (Integer) paramValue <= maximum && (Integer) paramValue >= minimum;
                }
                return false;
            case "boolean":
                if (paramValue instanceof Boolean) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Accepts only Integer and Double. Any other type, such as Long or String, throws
     * IllegalArgumentException, which makes a definitions bound of that type abort initialization.
     */
    private double convertToDouble(final Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).doubleValue();
        } else if (value instanceof Double) {
            return (Double) value;
        } else {
            throw new IllegalArgumentException("Value must be an Integer or Double: " + value);
        }
    }

    /**
     * Reads data/parameter_defs.yaml from the classpath. Its first document is expected to map
     * each parameter name to details holding type and optional minimum, maximum, sane_minimum and
     * sane_maximum. Types are collected in a local map and published last, so a failure partway
     * leaves parameterTypes null and the next upload retries with fresh bound maps.
     */
    private synchronized void initializeParameterValidationMaps() throws IOException {
        if (parameterTypes != null) {
            return;
        }
        parameterMinimums = new HashMap<>();
        parameterMaximums = new HashMap<>();
        parameterSaneMinimums = new HashMap<>();
        parameterSaneMaximums = new HashMap<>();
        final Map<String, String> types = new HashMap<>();

        final YamlParser parser = new YamlParser(() ->
            this.getClass().getClassLoader().getResourceAsStream("data/parameter_defs.yaml"));
        final List<Object> elements = parser.getElements();

        final String minStr = "minimum";
        final String maxStr = "maximum";
        final String saneMinStr = "sane_minimum";
        final String saneMaxStr = "sane_maximum";

        // Only the first YAML document is read; any later documents in the resource are ignored.
        final Map<String, Map<String, Object>> parametersMap = (Map<String, Map<String, Object>>) elements.get(0);
        parametersMap.forEach((paramName, paramDetails) -> {
            if (paramDetails.containsKey(minStr)) {
                parameterMinimums.put(paramName, convertToDouble(paramDetails.get(minStr)));
            }
            if (paramDetails.containsKey(maxStr)) {
                parameterMaximums.put(paramName, convertToDouble(paramDetails.get(maxStr)));
            }
            if (paramDetails.containsKey(saneMinStr)) {
                parameterSaneMinimums.put(paramName, convertToDouble(paramDetails.get(saneMinStr)));
            }
            if (paramDetails.containsKey(saneMaxStr)) {
                parameterSaneMaximums.put(paramName, convertToDouble(paramDetails.get(saneMaxStr)));
            }
            types.put(paramName, (String) paramDetails.get("type"));
        });
        parameterTypes = types;
    }

    /**
     * Walks language pair, then entity type, then parameter, and keeps a value only when it
     * differs from what the default hierarchy resolves for the same position. For example, a
     * default threshold of 0.8 drops an uploaded 0.8 and keeps 0.75. Comparison goes through
     * ParameterGroup.parameterValuesAreEqual.
     */
    private ParameterUniverseHierarchy omitDefaultValues(final ParameterUniverseHierarchy paramUnivHier,
                                                         final Long projectId)
        throws IOException, IdentityException {
        final ParameterUniverseHierarchy newHierarchy = new ParameterUniverseHierarchy();

        final ParameterUniverseHierarchy defaultParams = getDefaultParameterUniverseHierarchy(false, projectId);

        paramUnivHier.forEach((langPair, entityTypeMap) -> entityTypeMap.forEach((entityType, parameterMap) ->
            parameterMap.forEach((paramName, paramVal) -> {
                Object defaultValue = defaultParams.resolveValue(langPair, entityType, paramName);
                if (!ParameterGroup.parameterValuesAreEqual(defaultValue, paramVal)) {
                    newHierarchy.writeParameter(langPair, entityType, paramName, paramVal);
                }
            })));

        return newHierarchy;
    }

    /**
     * True as soon as any Double, Integer or Long value falls strictly outside its sane range; a
     * missing bound is infinite, and other value types never count. With a sane maximum of 1.0,
     * the value 1.5 sets the flag and 1.0 does not. It reads the sane maps, which
     * uploadMatchConfiguration loads beforehand.
     */
    private boolean containsExtendedValues(final ParameterUniverseHierarchy paramUnivHier) {
        return paramUnivHier.values().stream()
            .anyMatch(entityTypeMap -> entityTypeMap.values().stream()
                .anyMatch(parameterMap -> parameterMap.entrySet().stream()
                    .anyMatch(entry -> {
                        final String paramName = entry.getKey();
                        final Object paramVal = entry.getValue();
                        final Double saneMinimum = parameterSaneMinimums.getOrDefault(paramName,
                            Double.NEGATIVE_INFINITY);
                        final Double saneMaximum = parameterSaneMaximums.getOrDefault(paramName,
                            Double.POSITIVE_INFINITY);
                        if (paramVal instanceof Double) {
                            final double doubleVal = (Double) paramVal;
                            return doubleVal < saneMinimum || doubleVal > saneMaximum;
                        } else if (paramVal instanceof Integer) {
                            final int intVal = (Integer) paramVal;
                            return intVal < saneMinimum || intVal > saneMaximum;
                        } else if (paramVal instanceof Long) {
                            final long longVal = (Long) paramVal;
                            return longVal < saneMinimum || longVal > saneMaximum;
                        }
                        return false;
                    })));
    }

    /**
     * The YAML must hold exactly one document, and that document must be a map from profile key to
     * parameter map. Empty profiles are skipped. Each profile name is parsed and given this
     * universe name. Each value is validated, then converted to its string form and parsed again
     * through ParameterGroup.parseString.
     */
    private ParameterProfilesMapRB getAndValidateParameterProfilesFromYaml(final List<Object> elements,
                                                                           final String parameterUniverseName) {
        if (elements.size() != 1) {
            throw new MatchConfigurationException("Uploaded Configuration file is corrupted");
        }
        if (!(elements.get(0) instanceof Map)) {
            throw new MatchConfigurationException("Uploaded Configuration file is corrupted");
        }
        try {
            final ParameterProfilesMapRB parameterProfiles = new ParameterProfilesMapRB();
            final Map<String, Map<String, Object>> profileMap = (Map<String, Map<String, Object>>) elements.get(0);
            profileMap.forEach((key, value) -> {
                if (!value.isEmpty()) {
                    final ProfileName profileName = ProfileName.fromString(key);
                    profileName.setParameterUniverse(parameterUniverseName);
                    final ParameterGroup parameters = new ParameterGroup();
                    value.forEach((paramName, paramVal) -> {
                        if (validateParameter(paramName, paramVal)) {
                            parameters.put(paramName, ParameterGroup.parseString(paramVal.toString()));
                        } else {
                            // This is rethrown by the catch below with the corrupted-file prefix,
                            // so the caller sees both that prefix and this parameter message.
                            throw new MatchConfigurationException("Parameter " +
                                profileName.toString() + "/" + paramName + " value is not valid.");
                        }
                    });

                    parameterProfiles.put(profileName.toString(), parameters);
                }
            });
            return parameterProfiles;
        } catch (RuntimeException exception) {
            throw new MatchConfigurationException(
                "Exception with the file, params profile file may be corrupted: " + exception.getMessage(), exception);
        }
    }


    /**
     * Turns a universe into profile name to parameter map for YAML export. Every occurrence of
     * "<universe>/" is removed from each name, so profile "u1/p" in universe u1 becomes "p". Each
     * parameter map is copied into a new HashMap, so the output key order is unspecified.
     */
    private Map<String, Map<String, Object>> getMapFromParameterUniverse(final ParameterUniverse parameterUniverse,
                                                                         final String parameterUniverseName) {
        final Map<String, Map<String, Object>> response = new HashMap<>();
        parameterUniverse.getProfiles().forEach(profile -> {
            final Map<String, Object> objectMap = new HashMap<>(profile.getParameters());
            response.put(profile.getName().replace(parameterUniverseName + "/", ""), objectMap);
        });
        return response;
    }
}
