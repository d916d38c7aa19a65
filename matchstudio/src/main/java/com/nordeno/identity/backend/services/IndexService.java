/*
 * Keeps index records in the repository database in step with indices on a data-client search
 * server, and runs scheduled refreshes of their content. Files fetched by URL pass scheme, size,
 * extension and detected-MIME checks in validateURL, validateFileSize and validateMimeType before
 * being copied to a temporary file. createIndex and deleteIndexById store or remove the record
 * while adjusting the server's index count and the remaining-usage counter, and updateIndex merges
 * a partial request into the stored index. runIndexUpdate downloads the index's file, rebuilds the
 * scheduler's alternate index with the main index's mapping, ingests into it and polls the job. On
 * success updateSchedulerAfterJobUpdate swaps the two names and the old main index is dropped. A
 * global limited-mode flag narrows file types, index counts, window sizes and address fields
 * throughout.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.utils.CronUtils;
import com.nordeno.identity.backend.utils.DataInferencingUtils;
import com.nordeno.identity.backend.utils.LocalMultipartFile;
import com.nordeno.identity.common.beans.rest.ESIndexRB;
import com.nordeno.identity.common.beans.rest.ESIndicesResponse;
import com.nordeno.identity.common.beans.rest.ElasticsearchConfigurationRB;
import com.nordeno.identity.common.beans.rest.ImportedIndexResponse;
import com.nordeno.identity.common.beans.rest.IndexDetailsResponse;
import com.nordeno.identity.common.beans.rest.IndexRB;
import com.nordeno.identity.common.beans.rest.IndexRMSMappingFieldRB;
import com.nordeno.identity.common.beans.rest.IndexSearchFieldRB;
import com.nordeno.identity.common.beans.rest.IndexSearchRB;
import com.nordeno.identity.common.beans.rest.IngestJobItemRB;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FieldWidthEnum;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.enums.IndexCreationStatusEnum;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.enums.ProtocolType;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.exceptions.IndexCreationException;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexDefaultField;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.IndexScheduler;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.model.index.Properties;
import com.nordeno.identity.common.model.index.TextType;
import com.nordeno.identity.common.model.index.Types;
import com.nordeno.identity.common.parsers.DelimitedParser;
import com.nordeno.identity.common.util.MapUtilities;
import com.nordeno.identity.common.util.SupportedMimeTypes;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.indices.CreateIndexAction;
import com.nordeno.identity.data.actions.indices.GetIndexHealthAction;
import com.nordeno.identity.data.actions.indices.GetIndexMappingAction;
import com.nordeno.identity.data.actions.indices.GetIndexRecordCountAction;
import com.nordeno.identity.data.actions.indices.GetIndicesAction;
import com.nordeno.identity.data.actions.indices.GetIndicesWithStatusesAction;
import com.nordeno.identity.data.actions.indices.IndexExistsAction;
import com.nordeno.identity.data.actions.indices.RefreshIndexAction;
import com.nordeno.identity.data.actions.search.SearchIndexAction;
import com.nordeno.identity.data.entities.IndexDefaultFieldEntity;
import com.nordeno.identity.data.entities.IndexEntity;
import com.nordeno.identity.data.entities.IndexSchedulerEntity;
import com.nordeno.identity.data.entities.IngestJobItemEntity;
import com.nordeno.identity.data.entities.MatchConfigurationEntity;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.entities.ServerEntity;
import com.nordeno.identity.data.repositories.IndexEntityRepository;
import com.nordeno.identity.data.repositories.IndexRMSMappingFieldRepository;
import com.nordeno.identity.data.repositories.IndexSchedulerRepository;
import com.nordeno.identity.data.repositories.IngestJobItemRepository;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.ServerRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.http4.Http4FileProvider;
import org.apache.commons.vfs2.provider.http4s.Http4sFileProvider;
import org.apache.commons.vfs2.provider.local.DefaultLocalFileProvider;
import org.apache.tika.Tika;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class IndexService {

    /**
     * Matches one whitespace character; createIndexFromFile uses it with replaceAll, so every
     * space, tab or newline is stripped from the display name before it becomes part of the
     * data-client index name.
     */
    private static final Pattern WHITESPACE_REGEX = Pattern
            .compile("\\s");
    /**
     * Used with matches(), so the whole name must fit: a lowercase letter or digit first, then at
     * least one lowercase letter, digit, underscore or hyphen, giving a minimum length of two.
     * Because a lowercase UUID is appended before the check, an empty display name still passes,
     * while a name such as "Émile" fails on its accented letter.
     */
    private static final Pattern INDEX_NAME_REGEX = Pattern
            .compile("^[a-z0-9][a-z0-9_-]+");
    /**
     * Field name of the default field that holds the match configuration id;
     * resetDeletedMatchConfiguration finds that field by comparing against this exact text.
     */
    private static final String MATCH_CONFIG_TEXT = "Match Configuration";
    /**
     * Field name of the default field that holds the window size, built alongside the match
     * configuration field in getAllDefaultFields.
     */
    private static final String WINDOW_SIZE_TEXT = "Window Size";

    /**
     * Shared mapper that serialises mapping objects into the JSON string that CreateIndexAction
     * receives, both for new indices and for duplicated ones.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * validateURL compares the lowercased URL scheme against these values, and
     * downloadAsMultipartFile registers one file-system provider for each of the same three.
     */
    private static final List<ProtocolType> ALLOWED_SCHEMES = List.of(ProtocolType.HTTP, ProtocolType.HTTPS, ProtocolType.FILE);

    /**
     * Hard ceiling in megabytes; validateFileSize takes the smaller of this and
     * urlFileSizeLimitMB, so configuration can lower the limit but never raise it above 100.
     */
    private static final long MAX_URL_FILE_SIZE_LIMIT_MB = 100L;

    /**
     * Extensions accepted by validateMimeType when limited mode is off.
     */
    private static final List<FileType> ALLOWED_EXTENSIONS = List.of(FileType.CSV, FileType.TSV, FileType.TXT, FileType.JSON, FileType.XML);
    /**
     * Limited-mode subset: JSON and XML are dropped, and validateMimeType adds "in limited mode"
     * to its error for those two so the user can tell why they were refused.
     */
    private static final List<FileType> LIMITED_MODE_ALLOWED_EXTENSIONS = List.of(FileType.CSV, FileType.TSV, FileType.TXT);

    /**
     * Entity-type labels attached to name-general fields when an existing data-client index is
     * linked through addIndexToRMS.
     */
    private static final Map<EntityType, String> DEFAULT_ENTITY_TYPE_MAP = Map.of(EntityType.PERSON, "Person", EntityType.ORGANIZATION, "Organization",
            EntityType.LOCATION, "Location");

    /**
     * Configurable download limit in megabytes, counted as 1,000,000 bytes each, so the default 30
     * allows up to 30,000,000 bytes. It has package access, unlike the other settings.
     */
    @Value("${app.ingest.urlFileSizeLimitMB:30}")
    long urlFileSizeLimitMB;

    /**
     * Default window size copied onto new and linked indices, and also stored as the value of the
     * Window Size default field for linked indices.
     */
    @Value("${app.elasticsearch.windowSize:50}")
    private int windowSize;
    /**
     * Default result size for new and linked indices; runWarmUpQuery passes an index's own result
     * size, not this value.
     */
    @Value("${app.elasticsearch.resultSize:50}")
    private int resultSize;

    /**
     * Only surfaced to callers through getElasticsearchConfiguration; nothing else here reads it.
     */
    @Value("${app.elasticsearch.scoreIfNull:0.5}")
    private double scoreIfNull;
    /**
     * Default match threshold written onto new and linked indices; updateIndex can later replace
     * it with any value above zero.
     */
    @Value("${app.elasticsearch.matchThreshold:0.7}")
    private double matchThreshold;
    /**
     * Default display threshold, handled like matchThreshold.
     */
    @Value("${app.elasticsearch.displayThreshold:0.3}")
    private double displayThreshold;
    /**
     * Shard count applied to new indices and also to every alternate index built by
     * createDuplicateIndex, regardless of the original index's settings.
     */
    @Value("${app.elasticsearch.numberOfShards:2}")
    private int numberOfShards;
    /**
     * Replica count, applied in the same places as numberOfShards.
     */
    @Value("${app.elasticsearch.numberOfReplicas:0}")
    private int numberOfReplicas;

    /**
     * Exposed only through getElasticsearchConfiguration.
     */
    @Value("${app.elasticsearch.enableExactMatch:false}")
    private boolean enableExactMatch;


    /**
     * Collaborators below are final and set by the constructors; the repositories hold database
     * state, while dataClientService carries every call made to the search server.
     */
    private final ModelMapper modelMapper;
    private final IndexEntityRepository indexEntityRepository;
    private final IndexRMSMappingFieldRepository indexRMSMappingFieldRepository;
    private final IndexSchedulerRepository indexSchedulerRepository;
    private final MatchConfigurationRepository matchConfigurationRepository;

    private final ServerRepository serverRepository;
    private final IngestJobItemRepository ingestJobItemRepository;
    private final DataClientService dataClientService;
    private final RepositoryService repositoryService;
    private final IngestJobService ingestJobService;

    private final IndexSchedulerService indexSchedulerService;


    private final UsageService usageService;
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @Autowired
    @Qualifier("pollingTaskScheduler")
    private TaskScheduler pollingTaskScheduler;

    /**
     * Constructor used by Spring; its parameter order differs from the protected constructor
     * below, so the two cannot be swapped at a call site without reordering arguments.
     */
    @Autowired
    public IndexService(ModelMapper modelMapper, IndexEntityRepository indexEntityRepository,
            IndexRMSMappingFieldRepository indexRMSMappingFieldRepository, IndexSchedulerRepository indexSchedulerRepository,
            MatchConfigurationRepository matchConfigurationRepository,
            IngestJobItemRepository ingestJobItemRepository, RepositoryService repositoryService,
            ServerRepository serverRepository, DataClientService dataClientService,
            IngestJobService ingestJobService, IndexSchedulerService indexSchedulerService, UsageService usageService,
            MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.modelMapper = modelMapper;
        this.indexEntityRepository = indexEntityRepository;
        this.indexRMSMappingFieldRepository = indexRMSMappingFieldRepository;
        this.indexSchedulerRepository = indexSchedulerRepository;
        this.matchConfigurationRepository = matchConfigurationRepository;
        this.repositoryService = repositoryService;
        this.serverRepository = serverRepository;
        this.dataClientService = dataClientService;

        this.ingestJobItemRepository = ingestJobItemRepository;
        this.ingestJobService = ingestJobService;
        this.indexSchedulerService = indexSchedulerService;

        this.usageService = usageService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    protected IndexService(ModelMapper modelMapper, IndexEntityRepository indexEntityRepository,
            IndexRMSMappingFieldRepository indexRMSMappingFieldRepository, IndexSchedulerRepository indexSchedulerRepository,
            MatchConfigurationRepository matchConfigurationRepository,
            ServerRepository serverRepository, IngestJobItemRepository ingestJobItemRepository,
            RepositoryService repositoryService, DataClientService dataClientService,
            IngestJobService ingestJobService, IndexSchedulerService indexSchedulerService, UsageService usageService,
            MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.modelMapper = modelMapper;
        this.indexEntityRepository = indexEntityRepository;
        this.indexRMSMappingFieldRepository = indexRMSMappingFieldRepository;
        this.indexSchedulerRepository = indexSchedulerRepository;
        this.matchConfigurationRepository = matchConfigurationRepository;
        this.serverRepository = serverRepository;
        this.ingestJobItemRepository = ingestJobItemRepository;
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
        this.ingestJobService = ingestJobService;
        this.indexSchedulerService = indexSchedulerService;
        this.usageService = usageService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    /**
     * Validates the given URL.
     *
     * @param fileUrl The URL to validate.
     * @return The validated URL as a String.
     * @throws IllegalArgumentException If the URL is invalid or not in a supported format.
     */
    String validateURL(String fileUrl) throws IllegalArgumentException {
        // Checked before trimming so a null URL gives this message rather than a
        // NullPointerException; a URL of only spaces is refused here too.
        if (fileUrl == null || StringUtils.isEmpty(fileUrl.trim())) {
            throw new IllegalArgumentException("Invalid URL provided. URL cannot be null or empty.");
        }
        // Every run of whitespace becomes a single %20 before parsing, so a path such as "/my
        // data.csv" turns into "/my%20data.csv" and URI accepts it instead of throwing
        // URISyntaxException.
        try {
            // Replace whitespace with "%20"
            String noWhiteSpaceUrl = fileUrl.trim().replaceAll("\\s+", "%20");
            // Create a URI object to validate the URL syntax
            URI uri = new URI(noWhiteSpaceUrl);

            // Validate the scheme
            String fileUrlScheme = uri.getScheme();
            // A relative reference such as "files/a.csv" parses as a URI but has no scheme, so it
            // is refused here.
            if (fileUrlScheme == null || fileUrlScheme.isEmpty()) {
                throw new IllegalArgumentException("Invalid scheme in URL.");
            }
            // Ensure the scheme is allowed
            if (ALLOWED_SCHEMES.stream()
                    .map(ProtocolType::getValue)
                    .noneMatch(scheme -> scheme.equals(fileUrlScheme.toLowerCase()))) {
                // Reached when the lowercased scheme matches none of ALLOWED_SCHEMES, so a scheme
                // written in upper case still passes the check above; the message lists every
                // allowed value.
                throw new IllegalArgumentException(
                        fileUrlScheme + " scheme not allowed. Allowed schemes are: " + String.join(", ",
                                ALLOWED_SCHEMES.stream().map(ProtocolType::getValue).toList()));
            }

            if (!ProtocolType.FILE.getValue().equals(fileUrlScheme)) {
                String host = uri.getHost();
                if (host == null || host.isEmpty()) {
                    throw new IllegalArgumentException("Invalid host in URL.");
                }
            }

            // Validate the path
            String path = uri.getPath();
            // A URL made of scheme and host alone has an empty path and is refused, while one
            // ending in a single slash passes with path "/".
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("Invalid path in URL.");
            }

            // Returns the re-encoded form, with %20 in place of whitespace, and that form is what
            // downloadAsMultipartFile resolves.
            return uri.toString();

        } catch (URISyntaxException e) {
            // Syntax errors are turned into IllegalArgumentException so callers deal with one
            // exception type; the message shows the caller's input, not the %20 version.
            throw new IllegalArgumentException("Invalid URL format: " + fileUrl, e);
        }
    }

    /**
     * Validates the file extension and the MIME type of a file's content.
     * Throws an IllegalArgumentException if the extension is not allowed and an IOException if the MIME type is not allowed.
     *
     * @param bufferedInputStream A bufferedInputStream
     * @param fileName The name of the file
     */
    void validateMimeType(BufferedInputStream bufferedInputStream, String fileName) throws IOException {
        // Extract the file extension to determine the file type
        String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

        // Read once so the extension list and the error wording below agree on the same mode.
        boolean isLimitedMode = matchStudioGlobalConfiguration.isInLimitedMode();

        // File Types must be within the ALLOWED_EXTENSIONS List
        List<String> allowedExtensions = (isLimitedMode ? LIMITED_MODE_ALLOWED_EXTENSIONS : ALLOWED_EXTENSIONS ).stream()
            .map(FileType::getValue)
            .toList();
        
        // The extension is the text after the last dot, lowercased: "Data.CSV" gives "csv". With
        // no dot, lastIndexOf returns -1 and the whole name is taken, so "README" yields "readme",
        // equals the lowercased name, skips this rejection and is judged by the MIME check alone.
        if (!allowedExtensions.contains(fileExtension) &&
                !fileName.toLowerCase().equals(fileExtension)) {
            // The message is built in pieces: in limited mode "a.json" yields "Unsupported file
            // type in limited mode: json", and otherwise "a.pdf" yields "Unsupported file type:
            // pdf".
            String errorMessage = "Unsupported file type";

            if (isLimitedMode && (FileType.JSON.getValue().equals(fileExtension) || FileType.XML.getValue().equals(fileExtension))) {
                errorMessage += " in limited mode";
            }
            
            errorMessage += ": " + fileExtension;
            // An extension failure surfaces as IllegalArgumentException, while a MIME failure
            // below surfaces as IOException, so callers see the two cases as different types.
            throw new IllegalArgumentException(errorMessage);

        }

        // Tika to detect the actual MIME type of the file
        Tika tika = new Tika();
        // Detection reads bytes from the buffered stream; downloadAsMultipartFile marks the stream
        // before this call and resets it afterwards so those bytes are still written to the
        // temporary file.
        String detectedMimeType = tika.detect(bufferedInputStream, fileName);
        // The detected type, not the extension, decides the final outcome: a file named .csv whose
        // content detects as another type is refused here.
        if (!SupportedMimeTypes.getSupportedMimeTypesForIndexUpload().contains(detectedMimeType)) {
            throw new IOException("Detected MIME type '" + detectedMimeType + "' is not allowed.");
        }
    }

    /**
     * Checks if the file size exceeds the maximum allowed limit. Throws an IOException
     * if the file size exceeds the limit.
     *
     * @param fileSize Size of the file
     * @return The file size
     * @throws IOException If the file size exceeds the maximum allowed limit.
     */
    long validateFileSize(long fileSize) throws IOException {
        // Both sides are converted to bytes before taking the minimum: with urlFileSizeLimitMB =
        // 30 the limit is min(30,000,000, 100,000,000) = 30,000,000, and a setting of 200 is
        // capped at 100,000,000.
        long fileSizeLimit = Math.min(urlFileSizeLimitMB * 1000000, MAX_URL_FILE_SIZE_LIMIT_MB * 1000000);
        // A file exactly at the limit passes; only sizes strictly above it throw.
        if (fileSize > fileSizeLimit) {
            throw new IOException("File size exceeds limit.");
        }
        // Returning the size lets the caller validate and capture it in one expression.
        return fileSize;
    }

    /**
     * Downloads a file from the given URL and writes it to a temporary file,
     * returning a LocalMultipartFile representing the downloaded file.
     *
     * @param fileUrl The URL of the file to be downloaded.
     * @return A LocalMultipartFile representing the downloaded file.
     * @throws IOException If an I/O error occurs during file download.
     */
    public MultipartFile downloadAsMultipartFile(String fileUrl) throws IOException {
        // Validate the URL to ensure it is in a proper format.
        String file_url = validateURL(fileUrl);

        // The manager is closed when this block ends, but the temporary file written inside it
        // stays on disk, so the returned MultipartFile remains readable afterwards.
        try (DefaultFileSystemManager manager = new DefaultFileSystemManager()) {
            // Initialize the file system manager.
            manager.init();

            // Remove all existing file system providers to start with a clean slate.
            for (String scheme : manager.getSchemes()) {
                // Any provider present after init is removed so that only the three registered
                // next can resolve the URL; a scheme not re-registered cannot be opened even if
                // validateURL were changed to accept it.
                manager.removeProvider(scheme);
            }

            // Add providers for HTTP, HTTPS, and local file systems.
            manager.addProvider(ProtocolType.HTTP.getValue(), new Http4FileProvider());
            // Providers are keyed by the same ProtocolType values that validateURL accepts, so any
            // URL that passes validation has a provider here.
            manager.addProvider(ProtocolType.HTTPS.getValue(), new Http4sFileProvider());
            // The local provider serves file URLs, which validateURL lets through without a host.
            manager.addProvider(ProtocolType.FILE.getValue(), new DefaultLocalFileProvider());

            // Resolve the file URL and open an input stream for reading the file content.
            try (FileObject fileObject = manager.resolveFile(file_url);
                    InputStream inputStream = fileObject.getContent().getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {

                // Validate File Size and Get the size of the file directly from the FileObject.
                long fileSize = validateFileSize(fileObject.getContent().getSize());

                // The last path segment serves both as the name for the extension check and as the
                // suffix of the temporary file.
                String fileName = fileObject.getName().getBaseName();

                // Mark the input stream to allow for resetting after validation.
                bufferedInputStream.mark((int) fileSize);

                // Validate the MIME type of the input stream content.
                validateMimeType(bufferedInputStream, fileName);

                // Reset the input stream to its original position for further use.
                bufferedInputStream.reset();

                // Create a temporary file to store the downloaded content.
                File tempFile = File.createTempFile("TempFile-", fileName);
                // The temporary file lives until the JVM exits unless whoever consumes the
                // returned file removes it sooner.
                tempFile.deleteOnExit(); // Schedule deletion upon JVM exit.

                // Write the content of the input stream to the temporary file.
                try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                    // Copies from the reset position, so the file holds the complete content. Any
                    // IOException in this block, including size and MIME rejections, is rethrown
                    // as "Failed to resolve URL" with the original as cause; the
                    // IllegalArgumentException from an unsupported extension passes through
                    // unchanged.
                    bufferedInputStream.transferTo(outputStream);
                }

                // Use a custom implementation of MultipartFile to wrap the temporary file for further use.
                return new LocalMultipartFile(tempFile, fileName);
            } catch (IOException e) {
                // If resolving the file URL fails, provide a clear error message indicating the failure.
                throw new IOException("Failed to resolve URL: " + file_url + ". Cause: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Creates an index.
     *
     * @param index The index object containing the index information.
     * @return The created index object.
     */
    public Index createIndex(Index index) {
        // Limited mode caps indices per server: with 3 already counted for the server, 3 >= 3 and
        // a fourth is refused before anything is written.
        if (matchStudioGlobalConfiguration.isInLimitedMode()) {
            long indexCount = indexEntityRepository.countByServerId(index.getServerId());
            if (indexCount >= 3) {
                throw new IdentityInvalidRequestException(
                        "You have reached the maximum number of indices allowed in limited mode.");
            }
        }
        // Data-client index names must be unique per server in the database; the same name on
        // different servers is allowed.
        if (indexEntityRepository.existsByElasticIndexNameAndServerId(index.getElasticIndexName(),
                index.getServerId())) {
            throw new IndexCreationException("Index name already exists in the database");
        }
        // With no configuration chosen, the project's configuration whose parameter universe is
        // "default" is used, and this must be set before the default fields below read its id.
        if (index.getMatchConfigurationId() == null) {
            MatchConfigurationEntity matchConfigurationEntity = matchConfigurationRepository
                    .findByParameterUniverseNameAndProjectId("default", index.getProjectId());
            index.setMatchConfigurationId(matchConfigurationEntity.getId());
        }
        // Default fields are only generated when the caller sent none, from the configuration id
        // just resolved and the index's window size.
        if (index.getDefaultFields() == null) {
            index.setDefaultFields(getAllDefaultFields(index.getMatchConfigurationId(), index.getWindowSize()));
        }
        // Both counters move before the save; deleteIndexById reverses the same two steps.
        serverRepository.incrementIndexCountById(index.getServerId());
        usageService.decrementRemainingIndices();

        // Maps to an entity, saves it, then maps the saved entity back so the returned Index
        // carries the database-generated id.
        return modelMapper.map(indexEntityRepository.save(modelMapper.map(index, IndexEntity.class)),
                Index.class);
    }

    /**
     * Builds the data-client mapping from the index's field mappings and creates the index on the
     * server; the outcome is reported through the creation status on the returned object rather
     * than thrown, and nothing is saved to the database here.
     */
    public Index createDataClientIndex(Index index) throws IOException {
        Properties props = new Properties();
        Map<String, Types> propValues = new HashMap<>();
        // Properties are keyed by field header, so two mappings with the same header leave only
        // the later one in the map.
        index.getFieldMappings().forEach(field -> {
            // Fields marked DO_NOT_IMPORT get no property at all and therefore no entry in the
            // server mapping.
            if (field.getEsDataFieldType() != ElasticsearchDataTypesEnum.DO_NOT_IMPORT) {
                Types types = new Types(field.getEsDataFieldType().getName());
                if (field.getEsDataFieldType() == ElasticsearchDataTypesEnum.TEXT) {
                    types = new TextType(true);
                    types.setType(field.getEsDataFieldType().getName());
                }
                // TEXT fields use a TextType built with true and then given the type name; every
                // other type gets a plain Types holding its name.
                propValues.put(field.getFieldHeader(), types);
            }
        });
        props.setProperties(propValues);
        // The server is looked up outside the try, so a lookup failure is not turned into a FAILED
        // status.
        Server server = repositoryService.findServerById(index.getServerId());
        try {
            createDataClientIndex(index.getServerId(), index.getElasticIndexName(),
                    OBJECT_MAPPER.writeValueAsString(props), index.getNumberOfShards(), index.getNumberOfReplicas());
            // SUCCESSFUL is set before the refresh; an IOException from the refresh lands in the
            // same catch, so the status then ends as FAILED even though the index was created.
            index.setIndexCreationStatus(IndexCreationStatusEnum.SUCCESSFUL);
            // index won't be ready to use until after a refresh
            RefreshIndexAction.submit(dataClientService, server, index.getElasticIndexName());
        } catch (IOException ex) {
            // The IOException is logged and absorbed; callers must check getIndexCreationStatus on
            // the result.
            log.error("Issue creating index", ex);
            index.setIndexCreationStatus(IndexCreationStatusEnum.FAILED);
        }
        return index;
    }

    /**
     * Checks if the index exists.
     *
     * @param serverId The ID of the server associated with the index.
     * @param indexName The index to check.
     * @return boolean True if the index exists, false otherwise.
     */
    public boolean indexExists(Long serverId, String indexName) throws IOException {
        // Asks the data-client server directly; the database record is not consulted.
        Server server = repositoryService.findServerById(serverId);
        return IndexExistsAction.submit(dataClientService, server, indexName).isExists();
    }

    /**
     * Creates the index only when it is absent; an index that already exists is left as it is, so
     * the mapping, shard and replica arguments have no effect on it.
     */
    private void createDataClientIndex(Long serverId, String indexName, String mapping, int numberOfShards,
            int numberOfReplica) throws IOException {
        Server server = repositoryService.findServerById(serverId);
        // create index if it doesn't exist on DataClient
        boolean exists = IndexExistsAction.submit(dataClientService, server, indexName).isExists();
        if (!exists) {
            CreateIndexAction createIndexAction = CreateIndexAction.submit(dataClientService, server, mapping, indexName,
                    numberOfShards, numberOfReplica);
            // A server that answers without confirming creation is reported as an IOException
            // carrying the index name.
            if (!createIndexAction.isCreated()) {
                throw new IOException("Failed to create index " + indexName);
            }
        }
    }

    /**
     * Removes only the index on the data-client server; the database record is untouched.
     */
    public void deleteDataClientIndex(Index index) throws IOException {
        Server server = repositoryService.findServerById(index.getServerId());
        repositoryService.deleteDataClientIndex(dataClientService, server, index.getElasticIndexName());
    }

    /**
     * Deletes an index based on the provided index ID.
     *
     * @param indexId The ID of the index to be deleted.
     */
    public void deleteIndexById(Long indexId) throws IdentityException, IOException {
        // Throws IdentityException when no record exists, before any counter or scheduler is
        // changed.
        Index index = getIndexById(indexId);
        // The scheduler is removed first so no scheduled refresh can run for an index whose record
        // is about to be deleted.
        if (index.isUpdateScheduled()) {
            indexSchedulerService.deleteIndexScheduler(indexId);
        }
        // A missing server aborts here, after the scheduler removal but before the count change
        // and record deletion.
        ServerEntity server = serverRepository.findById(index.getServerId())
                .orElseThrow(() -> new IdentityInvalidRequestException("Associated Server does not exist."));
        // Reverses the increment done in createIndex; the count is read, lowered by one and saved
        // back.
        server.setNumberOfIndices(server.getNumberOfIndices() - 1);
        serverRepository.save(server);
        // Mirrors the decrement in createIndex so the usage counter regains the slot.
        usageService.incrementRemainingIndices();
        // Only the database record is deleted here; deleteDataClientIndex handles the data-client
        // side.
        indexEntityRepository.deleteById(indexId);
    }

    /**
     * Retrieves all indexes.
     *
     * @return A list of indexes.
     */
    public List<Index> getAllIndex() {
        // Maps every stored entity to an Index in repository order; an empty table gives an empty
        // list.
        List<Index> indices = new ArrayList<>();
        indexEntityRepository.findAll().forEach(indexEntity -> {
            Index index = modelMapper.map(indexEntity, Index.class);
            indices.add(index);
        });
        return indices;
    }

    /**
     * Retrieves a list of indices associated with a specific server ID.
     *
     * @param serverId The unique identifier of the server for which to retrieve indices.
     * @return A list of Index objects belonging to the specified server.
     */
    public List<Index> getIndicesByServer(Long serverId) {
        // Returns an unmodifiable list, since Stream.toList is used.
        return indexEntityRepository.getAllByServerId(serverId).stream()
                .map(indexEntity -> modelMapper.map(indexEntity, Index.class))
                .toList();
    }

    /**
     * Retrieves a list of indices associated with a specific project ID.
     *
     * @param projectId The unique identifier of the project for which to retrieve indices.
     * @return A list of Index objects belonging to the specified project.
     */
    public List<Index> getIndicesByProject(Long projectId) {
        // Same mapping as getIndicesByServer, filtered by project instead.
        return indexEntityRepository.getAllByProjectId(projectId).stream()
                .map(indexEntity -> modelMapper.map(indexEntity, Index.class))
                .toList();
    }

    /**
     * Updates an existing index with the provided index details.
     *
     * @param indexId The ID of the index to be updated.
     * @param index The updated index details.
     * @return The updated Index object.
     * @throws IdentityException If an error occurs while updating the index.
     */
    public Index updateIndex(Long indexId, Index index) throws IdentityException {
        // Partial update: each value below replaces the stored one only when present and non-empty
        // or above zero, so a field left out keeps its old value.
        Index existingIndex = getIndexById(indexId);
        if (!StringUtils.isEmpty(index.getIndexName())) {
            existingIndex.setIndexName(index.getIndexName());
        }
        // Unlike the other values the window size is not optional: a request carrying a window
        // size outside the allowed range, such as 0, makes the whole update fail.
        updateWindowSize(existingIndex, index);

        // A result size of zero or less is read as "not provided", so 0 can never be stored
        // through this method.
        if (index.getResultSize() > 0) {
            existingIndex.setResultSize(index.getResultSize());
        }
        // Thresholds follow the same rule: 0 is ignored, so a threshold cannot be lowered to zero
        // here.
        if (index.getMatchThreshold() > 0) {
            existingIndex.setMatchThreshold(index.getMatchThreshold());
        }
        if (index.getDisplayThreshold() > 0) {
            existingIndex.setDisplayThreshold(index.getDisplayThreshold());
        }
        if (index.getMatchConfigurationId() != null) {
            existingIndex.setMatchConfigurationId(index.getMatchConfigurationId());
        }
        if (!StringUtils.isEmpty(index.getDescription())) {
            existingIndex.setDescription(index.getDescription());
        }
        // The creation status may only move out of INPROGRESS to a different value: stored
        // INPROGRESS and requested FAILED is applied, but stored SUCCESSFUL and requested FAILED
        // is ignored.
        if (index.getIndexCreationStatus() != null && existingIndex.getIndexCreationStatus() == IndexCreationStatusEnum.INPROGRESS
                && index.getIndexCreationStatus() != IndexCreationStatusEnum.INPROGRESS) {
            existingIndex.setIndexCreationStatus(index.getIndexCreationStatus());
        }
        // The stored file type is passed along because attribute updates in updateFieldMappings
        // depend on it.
        if (index.getFieldMappings() != null && !index.getFieldMappings().isEmpty()) {
            existingIndex.setFieldMappings(updateFieldMappings(existingIndex.getFieldMappings(), index.getFieldMappings(), existingIndex.getFileType()));
        }
        // updateDefaultFields throws unless every stored default field has a same-named entry in
        // the request.
        if (index.getDefaultFields() != null && !index.getDefaultFields().isEmpty()) {
            existingIndex.setDefaultFields(updateDefaultFields(existingIndex.getDefaultFields(), index.getDefaultFields()));
        }
        if (!StringUtils.isEmpty(index.getIndexHealth())) {
            existingIndex.setIndexHealth(index.getIndexHealth());
        }
        if (!StringUtils.isEmpty(index.getIndexStatus())) {
            existingIndex.setIndexStatus(index.getIndexStatus());
        }
        if (index.getFileUrl() != null && !index.getFileUrl().isEmpty()) {
            existingIndex.setFileUrl(index.getFileUrl());
        }

        // The merged model is saved as a whole entity and the saved copy returned, so values set
        // by the database appear in the result.
        IndexEntity indexEntity = indexEntityRepository.save(modelMapper.map(existingIndex, IndexEntity.class));
        return modelMapper.map(indexEntity, Index.class);
    }

    /**
     * Checks the requested window size against the mode's range and, when it fits, copies it onto
     * the stored index; otherwise it throws a checked IdentityException.
     */
    private void updateWindowSize(Index existingIndex, Index index) throws IdentityException {
        // Limited mode allows 25 to 100; otherwise 1 to 10000, both ends inclusive.
        int minSize = matchStudioGlobalConfiguration.isInLimitedMode() ? 25 : 1;
        int maxSize = matchStudioGlobalConfiguration.isInLimitedMode() ? 100 : 10000;
        // The prefix ends in "w" or "W" so that joining it with "indow size..." yields either "In
        // Match Studio Limited, window size must be between 25 and 100." or "Window size must be
        // between 1 and 10000."
        String modeString = matchStudioGlobalConfiguration.isInLimitedMode() ? "In Match Studio Limited, w" : "W";

        if (index.getWindowSize() >= minSize && index.getWindowSize() <= maxSize) {
            existingIndex.setWindowSize(index.getWindowSize());
        } else {
            throw new IdentityException(modeString + "indow size must be between " + minSize + " and " + maxSize + ".");
        }
    }

    /**
     * Moves every index that used the given match configuration onto its own project's default
     * configuration, including the Match Configuration default field's value, saving each index
     * separately.
     */
    public void resetDeletedMatchConfiguration(Long parameterConfigurationId) {
        // The default is looked up per index, because indices sharing one configuration id may
        // belong to different projects.
        indexEntityRepository.getAllByMatchConfigurationId(parameterConfigurationId).forEach(indexEntity -> {
            MatchConfigurationEntity defaultMatchConfigurationEntity = matchConfigurationRepository
                    .findByParameterUniverseNameAndProjectId("default", indexEntity.getProjectId());
            Long defaultMatchConfigurationId = defaultMatchConfigurationEntity.getId();
            indexEntity.setMatchConfigurationId(defaultMatchConfigurationId);
            List<IndexDefaultFieldEntity> defaultFields = indexEntity.getDefaultFields();
            defaultFields.forEach(defaultField -> {
                // Found by field name, so a default field renamed away from MATCH_CONFIG_TEXT
                // would keep pointing at the old configuration id.
                if (MATCH_CONFIG_TEXT.equals(defaultField.getFieldName())) {
                    defaultField.setDefaultValue(defaultMatchConfigurationId);
                }
            });
            // Saved inside the loop, so indices already processed stay updated if a later one
            // fails.
            indexEntityRepository.save(indexEntity);
        });
    }

    /**
     * Copies default values and display flags from the request onto the stored default fields,
     * matched by field name, and returns the stored list changed in place.
     */
    private List<IndexDefaultField> updateDefaultFields(List<IndexDefaultField> existingDefaultFields,
            List<IndexDefaultField> defaultFields) {
        existingDefaultFields.forEach(existingDefaultField -> {
            // Request entries whose names match no stored field are ignored; new default fields
            // cannot be added through this path.
            IndexDefaultField field = getDefaultByName(defaultFields, existingDefaultField.getFieldName());
            // A stored field absent from the request throws IndexCreationException, so a request
            // must name every existing default field.
            if (field == null) {
                throw new IndexCreationException("Incorrect field provided");
            } else {
                // Only values that differ are written, both for the default value and for the
                // search display flag.
                if (existingDefaultField.getDefaultValue() != field.getDefaultValue()) {
                    existingDefaultField.setDefaultValue(field.getDefaultValue());
                }
                if (existingDefaultField.isDisplayOnSearch() != field.isDisplayOnSearch()) {
                    existingDefaultField.setDisplayOnSearch(field.isDisplayOnSearch());
                }
            }
        });
        return existingDefaultFields;
    }

    /**
     * Updates the field mappings for the index.
     *
     * @param existingMappings The existing field mappings.
     * @param fieldMappings The updated field mappings.
     * @param fileType The file type associated with the index.
     * @return The updated list of field mappings.
     * @throws IndexCreationException If there are any validation errors.
     */
    private List<IndexRMSMappingField> updateFieldMappings(List<IndexRMSMappingField> existingMappings,
            List<IndexRMSMappingField> fieldMappings, FileType fileType) {

        // Check if in limited mode and if there are any address fields
        if (matchStudioGlobalConfiguration.isInLimitedMode() && fieldMappings.stream()
                .anyMatch(fm -> fm.getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_ADDRESS)) {
            // Checked before any change is made, so a request with an address field in limited
            // mode leaves the stored mappings untouched.
            throw new IndexCreationException("Address fields are not available in the limited edition of Match Studio.");
        }
        // If existingMappings is empty, return the new fieldMappings
        if (existingMappings.isEmpty()) {
            // With no stored mappings the request list is used as is, without the combined-field
            // defaults that getCombinedFields would apply.
            return fieldMappings;
        }

        // Update existing fields based on new field mappings
        int removeExistingCount = 0;
        // Stored fields are matched to request fields by header; unmatched stored fields are only
        // counted here and removed further down.
        for (IndexRMSMappingField existingField : existingMappings) {
            // getFieldByName returns the last match, so with duplicate headers in the request the
            // later entry wins.
            IndexRMSMappingField field = getFieldByName(fieldMappings, existingField.getFieldHeader());
            if (field == null) {
                // Field doesn't exist in the new mapping, mark for removal
                removeExistingCount++;
            } else {
                // Update existing field properties
                existingField.setDisplayName(field.getDisplayName());
                // Display name and data type are taken from the request unconditionally; other
                // attributes go through the two update methods that follow.
                existingField.setEsDataFieldType(field.getEsDataFieldType());
                existingField.updateAttribuesIfNotNull(field);
                // The config-lock flag decides, inside updateAttributesIfNotEqual, which
                // attributes may change.
                existingField.updateAttributesIfNotEqual(field, fileType, matchStudioGlobalConfiguration.getConfigurationLockStatus().isEnabled());
                // Copying the stored id onto a request field that lacks one is what keeps it
                // alive: removal below is decided by id, so without this a matched field sent
                // without an id would be deleted.
                if(field.getId() == null) {
                    field.setId(existingField.getId());
                }
            }
        }

        // Check for new fields not present in the existing mappings
        if (checkNewFieldExists(existingMappings, fieldMappings)) {
            // Only combined and combine-address-to-string fields are appended here, and only those
            // whose id matches no stored field; a new plain field is not added to the stored list.
            List<IndexRMSMappingField> combinedFieldsToAdd = fieldMappings.stream()
                    .filter(fm -> fm.isCombinedField() || fm.isCombineAddressToString())
                    .filter(combinedField -> !containsId(existingMappings, combinedField.getId())).toList();

            // Add combined fields and combined to string fields to existing mappings
            existingMappings.addAll(getCombinedFields(combinedFieldsToAdd.stream()
                    .filter(IndexRMSMappingField::isCombinedField)
                    .toList(), existingMappings));

            // Both helpers set defaults on request objects and return the same lists, so the
            // appended objects are the request's own instances.
            existingMappings.addAll(getCombinedToStringAddressFields(combinedFieldsToAdd.stream()
                    .filter(IndexRMSMappingField::isCombineAddressToString)
                    .toList(), existingMappings));
        }

        // Remove fields marked for removal
        if (removeExistingCount > 0) {
            // A stored field is deleted when its id is absent from the request; fields appended
            // above come from the request itself and matched ones received their id, so both
            // survive.
            existingMappings.forEach(existingMapping -> {
                if (!containsId(fieldMappings, existingMapping.getId())) {
                    // Rows are deleted from the repository before the list is pruned, so each
                    // removal happens in the database and in memory.
                    indexRMSMappingFieldRepository.deleteById(existingMapping.getId());
                }
            });
            // Uses the same id test as the deletion loop so the in-memory list matches what
            // remains stored.
            existingMappings.removeIf(mappingField -> !containsId(fieldMappings, mappingField.getId()));
        }

        return existingMappings;
    }

    /**
     * Reports whether the request holds any header not present in the stored mappings; for stored
     * {a, b} and request {a, c}, c is missing, the count is 1 and the result is true.
     */
    private boolean checkNewFieldExists(List<IndexRMSMappingField> existingMappings,
            List<IndexRMSMappingField> fieldMappings) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so stored headers must
        // be unique.
        Map<String, IndexRMSMappingField> mapToCheck = existingMappings.stream()
                .collect(Collectors.toMap(IndexRMSMappingField::getFieldHeader, obj -> obj));
        // Count the number of objects not present in mapToCheck
        long numMissingObjects = fieldMappings.stream()
                .filter(indexRMSMappingField -> !mapToCheck.containsKey(indexRMSMappingField.getFieldHeader())).count();
        return numMissingObjects > 0;
    }

    /**
     * Linear search by id using Objects.equals, so a null id matches a field whose id is also
     * null.
     */
    private static boolean containsId(List<IndexRMSMappingField> mappingFields, Long id) {
        for (IndexRMSMappingField mappingField : mappingFields) {
            if (Objects.equals(mappingField.getId(), id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates combined fields based on the provided group field mappings and existing mappings.
     *
     * @param combinedFields The list of combined fields to be created.
     * @param existingMappings The existing field mappings.
     * @return The updated list of field mappings.
     * @throws IdentityInvalidRequestException If there are any validation errors.
     */
    public List<IndexRMSMappingField> getCombinedFields(List<IndexRMSMappingField> combinedFields,
            List<IndexRMSMappingField> existingMappings) {

        // Every combined field needs a non-empty group mapping or the whole call throws, even for
        // fields whose header already exists.
        combinedFields.forEach(combinedField -> {
            if (combinedField.getGroupFieldMapping() == null
                    || combinedField.getGroupFieldMapping().isEmpty()) {
                throw new IdentityInvalidRequestException("No group mapping provided");
            } else {
                // Defaults are applied only to fields whose header is new; a field already present
                // keeps its settings and skips the type check below.
                if (getFieldByName(existingMappings, combinedField.getFieldHeader()) == null) {
                    combinedField.setDisplayOnSearch(true);
                    combinedField.setDisplayOnResult(true);
                    combinedField.setDefaultWeight(0.1f);
                    // A search position of 0 means "not chosen": with 5 stored mappings the field
                    // goes to position 6, used for both search and result order.
                    int position = combinedField.getSearchPosition() != 0 ? combinedField.getSearchPosition()
                            : existingMappings.size() + 1;
                    combinedField.setSearchPosition(position);
                    combinedField.setResultPosition(position);
                    combinedField.setFieldWidthType(FieldWidthEnum.TRUNCATE);
                    combinedField.setEnableImport(true);
                    combinedField.setPrimaryKey(false);
                    combinedField.setCombinedField(true);

                    // Throws when the field's data type does not allow groups; the type's string
                    // form must be an enum constant name.
                    EnumSet<GroupFieldMappingEnum> esDataTypeEnumSet = getGroupEnumSetByType(
                            combinedField.getEsDataFieldType().toString());

                    // Every group key must belong to the allowed set for the field's type,
                    // otherwise the request is refused.
                    combinedField.getGroupFieldMapping().keySet().forEach(key -> {
                        if (!esDataTypeEnumSet.contains(key)) {
                            throw new IdentityInvalidRequestException(
                                    "Incorrect field mapped for the provided Elasticsearch type");
                        }
                    });
                }
            }
        });

        // Returns the input list, now modified, for the caller to append.
        return combinedFields;
    }

    /**
     * Creates combined fields to string address fields based on the provided group field mappings and existing mappings.
     *
     * @param combinedFields The list of combined fields to be created.
     * @param existingMappings The existing field mappings.
     * @return The updated list of field mappings.
     * @throws IdentityInvalidRequestException If there are any validation errors.
     */
    public List<IndexRMSMappingField> getCombinedToStringAddressFields(List<IndexRMSMappingField> combinedFields,
            List<IndexRMSMappingField> existingMappings) {

        // Every combine-to-string field needs at least one address field to combine, or the whole
        // call throws.
        combinedFields.forEach(combinedField -> {
            if (combinedField.getCombinedStringAddressFields() == null
                    || combinedField.getCombinedStringAddressFields().isEmpty()) {
                throw new IdentityInvalidRequestException("No address fields provided for combining");
            } else {
                // As in getCombinedFields, only headers absent from the stored mappings receive
                // defaults.
                if (getFieldByName(existingMappings, combinedField.getFieldHeader()) == null) {
                    combinedField.setDefaultWeight(0.1f);
                    // Same position rule: a position of 0 becomes the stored mapping count plus
                    // one.
                    int position = combinedField.getSearchPosition() != 0 ? combinedField.getSearchPosition()
                            : existingMappings.size() + 1;
                    combinedField.setSearchPosition(position);
                    combinedField.setResultPosition(position);
                    combinedField.setFieldWidthType(FieldWidthEnum.TRUNCATE);
                    combinedField.setPrimaryKey(false);
                    // The two flags are set as a pair so this field counts as combine-to-string
                    // and not as a grouped combined field.
                    combinedField.setCombinedField(false);
                    combinedField.setCombineAddressToString(true);
                }
            }
        });
        return combinedFields;
    }

    /**
     * Searches for an IndexRMSMappingField with a specific field header in a list of field mappings.
     * Returns null if not found.
     *
     * @param fieldMappings The list of field mappings to search in.
     * @param headerName The field header name to search for.
     * @return The IndexRMSMappingField object with the matching field header, or null if not found.
     */
    private static IndexRMSMappingField getFieldByName(List<IndexRMSMappingField> fieldMappings, String headerName) {
        // Scans the whole list without stopping, so with repeated headers the last match is
        // returned.
        IndexRMSMappingField returnField = null;
        for (IndexRMSMappingField field : fieldMappings) {
            // A mapping with a null header makes this call throw NullPointerException, so headers
            // must be non-null.
            if (field.getFieldHeader().equals(headerName)) {
                returnField = field;
            }
        }
        return returnField;
    }

    /**
     * Searches for an IndexDefaultField with a specific field name in a list of default fields.
     * Returns null if not found.
     *
     * @param defaultFields The list of default fields to search in.
     * @param fieldName The field name to search for.
     * @return The IndexDefaultField object with the matching field name, or null if not found.
     */
    private static IndexDefaultField getDefaultByName(List<IndexDefaultField> defaultFields, String fieldName) {
        // Same last-match scan as getFieldByName, keyed on field name.
        IndexDefaultField defaultField = null;
        for (IndexDefaultField field : defaultFields) {
            if (field.getFieldName().equals(fieldName)) {
                defaultField = field;
            }
        }
        return defaultField;
    }

    /**
     * Retrieves all default fields.
     *
     * @param matchConfigurationId The ID of the match configuration.
     * @param windowSize The window size for the index.
     * @return a list of default fields.
     */
    private List<IndexDefaultField> getAllDefaultFields(long matchConfigurationId, long windowSize) {
        // Builds exactly two default fields, both hidden on search: for configuration id 7 and
        // window size 50 they hold 7 and 50.
        List<IndexDefaultField> indexDefaultFields = new ArrayList<>();

        indexDefaultFields.add(IndexDefaultField.builder().fieldName(MATCH_CONFIG_TEXT).displayName(MATCH_CONFIG_TEXT).displayOnSearch(false)
                .defaultValue(matchConfigurationId).build());

        indexDefaultFields.add(IndexDefaultField.builder().fieldName(WINDOW_SIZE_TEXT).displayName(WINDOW_SIZE_TEXT).displayOnSearch(false)
                .defaultValue(windowSize).build());

        return indexDefaultFields;
    }

    /**
     * Applies creation time, INPROGRESS status and the configured defaults, overwriting any values
     * already on the index.
     */
    private void setDefaultFieldsOnIndex(Index index) {
        index.setCreatedOnDate(ZonedDateTime.now());
        // A new index starts INPROGRESS; updateIndex only lets this status move once, to a
        // different value.
        index.setIndexCreationStatus(IndexCreationStatusEnum.INPROGRESS);
        index.setNumberOfShards(numberOfShards);
        index.setNumberOfReplicas(numberOfReplicas);
        index.setWindowSize(windowSize);
        index.setResultSize(resultSize);
        index.setMatchThreshold(matchThreshold);
        index.setDisplayThreshold(displayThreshold);
    }

    /**
     * Creates a record with no field mappings, using the caller's data-client name as given;
     * unlike createIndexFromFile it does not check that name against INDEX_NAME_REGEX.
     */
    public Index createEmptyIndex(Long serverId, String indexName, String esIndexName, String description,
            FileType fileType, String delimiter, Boolean isPermanent, String fileUrl, Long projectId) {
        Index index = Index.builder()
                .projectId(projectId)
                .indexName(indexName)
                .elasticIndexName(esIndexName)
                .serverId(serverId)
                .description(description)
                .fileType(fileType)
                .delimiter(delimiter)
                .isPermanent(isPermanent)
                .fileUrl(fileUrl)
                .isUpdateScheduled(false).build();
        // Defaults must be set before createIndex, which reads the window size to build the
        // default fields.
        setDefaultFieldsOnIndex(index);
        index.setFieldMappings(new ArrayList<>());
        // Goes through createIndex, so the limited-mode cap, the duplicate-name check and both
        // counters apply.
        return createIndex(index);
    }

    public IndexRB createIndexFromFile(Long projectId, String indexName, List<String> headers, List<Object> nestedFields,
            List<String> multivalueFields, List<Map<String, Object>> previewRows, FileType fileType, String description, String delimiter, String fileUrl) {
        // The project supplies the server id, so the index always lands on the project's server.
        ProjectEntity project = repositoryService.findProjectById(projectId);
        // "Customer List" becomes "customerlist"; Locale.ROOT keeps lowercasing independent of the
        // JVM's default locale.
        String esIndexName = WHITESPACE_REGEX.matcher(indexName).replaceAll("").toLowerCase(Locale.ROOT);

        // The random UUID is appended with no separator, so two indices with the same display name
        // still get distinct data-client names.
        esIndexName += UUID.randomUUID();

        // Checked after the UUID is appended, so any failure comes from the display-name part.
        if (!INDEX_NAME_REGEX.matcher(esIndexName).matches()) {
            throw new IndexCreationException("Index name can only be lower case alphabets or "
                    + "lowercase alphanumeric characters, with underscores and hyphens allowed if not the first character.");
        }

        Index index = Index.builder().indexName(indexName).serverId(project.getServerId()).projectId(projectId)
                .description(description).fileType(fileType).elasticIndexName(esIndexName).delimiter(delimiter).fileUrl(fileUrl)
                .build();
        // The creation date set here is overwritten moments later by setDefaultFieldsOnIndex.
        index.setCreatedOnDate(ZonedDateTime.now());
        index.setPermanent(false);

        // Applies INPROGRESS status, shards, replicas, window size, result size and thresholds
        // from configuration.
        setDefaultFieldsOnIndex(index);

        // Nested structures are expanded into "parent>child" names before mappings are inferred.
        List<String> fieldNames = getFieldNames(headers, nestedFields);

        // Both boolean flags are true only for delimited file types; the limited-mode flag is
        // passed so inference follows the same restrictions as the rest of the service.
        List<IndexRMSMappingField> fields = DataInferencingUtils.createFieldsWithInferencingIfNeeded(
                fieldNames, previewRows,
                DelimitedParser.DELIMITED_FILE_TYPES.contains(fileType),
                DelimitedParser.DELIMITED_FILE_TYPES.contains(fileType),
                multivalueFields,
                matchStudioGlobalConfiguration.isInLimitedMode());

        index.setFieldMappings(fields);
        index.setFileType(fileType);
        index.setDelimiter(delimiter);

        index.setUpdateScheduled(false);
        // createIndex persists the index; the preview rows set next are attached only to the
        // returned object and are not saved.
        Index createdIndex = createIndex(index);
        // createIndex returns the mapped saved entity, so this branch runs whenever the save
        // succeeds.
        if (createdIndex != null) {
            createdIndex.setPreviewRows(previewRows);
        }

        // Converted without any ingest job, because no data has been loaded yet.
        return IndexRB.fromIndexWithoutJob(createdIndex);
    }

    /**
     * Returns a list of field names with index flattening applied
     * @param headers list of headers
     * @param nestedFields list of original nested values
     * @return list of index flattened fields
     */
    private List<String> getFieldNames(List<String> headers, List<Object> nestedFields) {
        // Keeps header order: a plain header is copied as is, while a nested one is replaced in
        // place by its flattened names.
        List<String> result = new ArrayList<>();
        for (String header : headers) {
            // A header counts as nested when some map in nestedFields holds a non-null value under
            // it.
            HashMap<String, Object> hashMap = findHashMapInList(header, nestedFields);
            if (hashMap == null) {
                result.add(header);
            } else {
                // The whole matching map is flattened, not just the entry for this header.
                Map<String, Object> flatMap = MapUtilities.indexFlattenMap(hashMap, "");
                for (var entry : flatMap.entrySet()) {
                    // Each flattened value is cast to Set<String>; any other value type throws
                    // ClassCastException. A key k with values {x, y} produces "k>x" and "k>y".
                    var entrySet = (Set<String>) entry.getValue();
                    for (String value : entrySet) {
                        result.add(entry.getKey() + ">" + value);
                    }
                }
            }
        }
        return result;
    }

    // Method to check if a key exists in a list of hashmaps
    private static HashMap<String, Object> findHashMapInList(String key, List<Object> searchList) {
        // Returns the first map holding a non-null value for the key, or null when none does.
        for (Object element : searchList) {
            // Only HashMap instances are considered; other Map implementations in the list are
            // skipped.
            if (element instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> elementAsMap = (HashMap<String, Object>) element;
                Object value = elementAsMap.get(key);
                // A key mapped to null counts as absent, so that header stays a plain field.
                if (value != null)
                    return elementAsMap;
            }
        }
        return null;
    }

    /**
     * Gives the group-mapping keys allowed for a data type, refusing types that cannot be grouped.
     */
    public EnumSet<GroupFieldMappingEnum> getGroupEnumSetByType(String elasticsearchDataTypesEnum) {
        // valueOf throws IllegalArgumentException for a string that is not a constant name, before
        // the group check runs.
        if (!ElasticsearchDataTypesEnum.allowedGroup(ElasticsearchDataTypesEnum.valueOf(elasticsearchDataTypesEnum))) {
            throw new IdentityInvalidRequestException("Group fields can only be created for Match types, "
                    + elasticsearchDataTypesEnum + " is not supported.");
        }
        return GroupFieldMappingEnum.getEnumSetForDataType(ElasticsearchDataTypesEnum.valueOf(elasticsearchDataTypesEnum));
    }

    /**
     * Retrieves the server details based on the provided server ID.
     *
     * @param serverId The ID of the server to retrieve.
     * @return The Server object representing the retrieved server.
     * @throws IdentityException If the server with the specified ID is not found or an error occurs while retrieving the server.
     */
    public Server getServerById(Long serverId) throws IdentityException {
        // An absent server becomes an IdentityException carrying "Incorrect Server ID", with the
        // bare exception as its cause.
        try {
            ServerEntity server = serverRepository.findById(serverId).orElseThrow(IdentityException::new);
            return modelMapper.map(server, Server.class);
        } catch (IdentityException exception) {
            throw new IdentityException("Incorrect Server ID", exception);
        }
    }

    /**
     * Copies live health and status from the data-client server onto the given object and returns
     * it; nothing is saved, so callers that want the values stored must save them.
     */
    public Index updateIndexHealth(Index index) throws IdentityException, IOException {
        Server server = repositoryService.findServerById(index.getServerId());

        GetIndexHealthAction getIndexHealthAction = GetIndexHealthAction.submit(dataClientService, server, index.getElasticIndexName());
        index.setIndexHealth(getIndexHealthAction.getHealth());
        index.setIndexStatus(getIndexHealthAction.getStatus());

        return index;
    }

    /**
     * Reads the live mapping for a data-client index on a server known to the database; an unknown
     * server id fails before any remote call.
     */
    public IndexDetailsResponse getIndexMappingDetails(String esIndexName, Long serverId) throws IdentityException {
        Server server = getServerById(serverId);

        try {
            final GetIndexMappingAction getIndexMappingAction = GetIndexMappingAction.submit(dataClientService, server, esIndexName);

            IndexDetailsResponse indexDetails = new IndexDetailsResponse();
            indexDetails.setMappings(getIndexMappingAction.getMappings());

            return indexDetails;
        } catch (IOException exception) {
            log.error("Exception occurred while fetching index mapping details for " + esIndexName, exception);
            // The IOException is logged with the index name and then rethrown wrapped, so callers
            // see only IdentityException.
            throw new IdentityException(exception);
        }
    }

    /**
     * Links a data-client index that already exists into the database: it saves an index record,
     * counts it on the server and records a successful ingest job describing the data already
     * present.
     */
    public IndexRB addIndexToRMS(ImportedIndexResponse request) throws IdentityException {
        // Create new Index in RMS database
        IndexEntity indexEntity = createIndexEntityForLinking(request);
        // Saved before the job item is built, because the item needs the generated index id.
        indexEntity = indexEntityRepository.save(indexEntity);
        // Unlike createIndex, the remaining-usage counter is not changed here.
        serverRepository.incrementIndexCountById(indexEntity.getServerId());

        // Create new IngestJobItem in RMS database
        IngestJobItemEntity jobItemEntity = createIngestJobForLinking(request, indexEntity);
        // The job item makes the linked index look as if it had been ingested once, with the
        // record counts taken from the server.
        ingestJobItemRepository.save(jobItemEntity);

        return modelMapper.map(indexEntity, IndexRB.class);
    }

    /**
     * Builds the entity for a linked index from configuration defaults and the project's default
     * match configuration, and refuses a name that is already stored for the server.
     */
    private IndexEntity createIndexEntityForLinking(ImportedIndexResponse request) throws IdentityException {
        MatchConfigurationEntity matchConfigurationEntity = matchConfigurationRepository.findByParameterUniverseNameAndProjectId("default",
                request.getProjectId());
        // Linking needs the project's default configuration; without one it stops here with a
        // checked exception.
        if (matchConfigurationEntity == null) {
            throw new IdentityException("Could not find default parameter configuration for project with id " + request.getProjectId());
        }

        // Status is SUCCESSFUL from the start because the data-client index already exists and
        // holds data.
        Index index = Index.builder()
                .indexName(request.getIndexName())
                .serverId(request.getServerId())
                .projectId(request.getProjectId())
                .elasticIndexName(request.getElasticIndexName())
                .createdOnDate(ZonedDateTime.now())
                .indexCreationStatus(IndexCreationStatusEnum.SUCCESSFUL)
                .numberOfShards(numberOfShards)
                .numberOfReplicas(numberOfReplicas)
                .windowSize(windowSize)
                .resultSize(resultSize)
                .matchThreshold(matchThreshold)
                .displayThreshold(displayThreshold)
                .indexHealth(request.getIndexHealth())
                .isPermanent(false)
                .isUpdateScheduled(false)
                .matchConfigurationId(matchConfigurationEntity.getId())
                .defaultFields(getAllDefaultFields(matchConfigurationEntity.getId(), windowSize))
                .build();

        // Without field mappings in the request the index is linked with none; when present, each
        // mapping gets the default entity-type labels if it is a name-general field.
        if (request.getFieldMappings() != null) {
            List<IndexRMSMappingField> fieldMappings = request.getFieldMappings().stream()
                    .map(this::addDefaultEntityTypeMaptoField)
                    .collect(Collectors.toList());
            index.setFieldMappings(fieldMappings);
        }

        IndexEntity indexEntity = modelMapper.map(index, IndexEntity.class);

        // The duplicate check runs on the mapped entity; IndexCreationException is unchecked, as
        // createIndex throws it without declaring it.
        if (indexEntityRepository.existsByElasticIndexNameAndServerId(indexEntity.getElasticIndexName(),
                indexEntity.getServerId())) {
            throw new IndexCreationException("Index name already exists in the database");
        }

        return indexEntity;
    }

    /**
     * Builds a completed ingest job for a linked index, taking the record count from the
     * data-client server.
     */
    private IngestJobItemEntity createIngestJobForLinking(ImportedIndexResponse request, IndexEntity indexEntity) throws IdentityException {
        // getServerById throws IdentityException for an unknown server, before any remote call.
        Server esServer = getServerById(request.getServerId());
        int count;
        try {
            final GetIndexRecordCountAction getIndexRecordCountAction = GetIndexRecordCountAction
                    .submit(dataClientService, esServer, request.getElasticIndexName());
            // Any exception from the count call is logged and rethrown as IdentityException.
            count = getIndexRecordCountAction.getCount();
        } catch (Exception exception) {
            log.error("Exception occurred while fetching index count for " + request.getIndexName(), exception);
            throw new IdentityException(exception);
        }

        // Every counter is set to the same number: with 1,200 documents, processed, total, rows,
        // entities, new, duplicate and linked all read 1200.
        IngestJobItem jobItem = IngestJobItem.builder()
                .indexId(indexEntity.getId())
                .serverId(indexEntity.getServerId())
                .projectId(indexEntity.getProjectId())
                .jobId(UUID.randomUUID().toString())
                .isIndex(true)
                .status(IngestStatusEnum.SUCCESSFUL)
                .fileName(request.getIndexName())
                .recordsProcessed(count)
                .totalRecords(count)
                .totalRows(count)
                .numEntities(count)
                .numNew(count)
                .numDuplicate(count)
                .numLinked(count)
                .completedDate(ZonedDateTime.now())
                .ingestDate(ZonedDateTime.now())
                .build();
        // Mapped to an entity so the caller can save it directly.
        return modelMapper.map(jobItem, IngestJobItemEntity.class);
    }

    /**
     * Converts a request mapping to the model type and gives name-general fields the default
     * entity-type labels; other fields are returned with only the conversion applied.
     */
    private IndexRMSMappingField addDefaultEntityTypeMaptoField(IndexRMSMappingFieldRB fieldRB) {
        IndexRMSMappingField field = IndexRMSMappingFieldRB.fromIndexRMSMappingFieldRB(fieldRB);
        // Only name-general fields get the labels; others keep whatever entity-type map the
        // request supplied.
        if (field.isNameGeneralField()) {
            field.setEntityTypeMap(DEFAULT_ENTITY_TYPE_MAP);
        }
        return field;
    }

    /**
     * Loads the index by id and runs the warm-up; a missing index is logged as a warning like any
     * other failure, so this method never throws.
     */
    public void runWarmUpQuery(Long indexId) {
        try {
            // fetch index
            runWarmUpQuery(getIndexById(indexId));
        } catch (Exception e) {
            // A warm-up failure is only logged, so it cannot block the caller's flow.
            log.warn("Failed to run warm up query.", e);
        }
    }

    /**
     * Sends one throwaway search over the index's name and address fields; every exception is
     * caught and logged, and the search result is discarded.
     */
    public void runWarmUpQuery(Index index) {
        try {
            Server server = repositoryService.findServerById(index.getServerId());
            String parameterUniverse = repositoryService.getUniverseForMatchConfiguration(index.getMatchConfigurationId());
            // PERSON is used as the fallback entity type for the warm-up search.
            EntityType fallbackEntityType = EntityType.PERSON;

            // Every name or address field gets the value "warmUp"; collecting into a set removes
            // duplicates according to the field objects' equality.
            Set<IndexSearchFieldRB> searchFields = index.getFieldMappings().stream()
                    .filter(fm -> fm.getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_ADDRESS
                            || fm.getEsDataFieldType() == ElasticsearchDataTypesEnum.RNI_NAME)
                    .map(fm -> IndexSearchFieldRB.builder().field(fm.getFieldHeader()).value("warmUp").build())
                    .collect(Collectors.toSet());

            // An index without name or address fields sends no request at all.
            if (searchFields.isEmpty()) {
                // if there are no name or address fields, there is nothing to warm up
                return;
            }

            // Window size and configuration id are sent as strings because IndexSearchRB carries
            // them as text.
            IndexSearchRB searchRequest = IndexSearchRB.builder()
                    .windowSize(Integer.toString(index.getWindowSize()))
                    .matchConfigurationId(Long.toString(index.getMatchConfigurationId()))
                    .fields(searchFields).build();

            // Runs with the index's own result size and parameter universe; only a failure matters
            // here, and it is logged below.
            SearchIndexAction.submit(dataClientService, server, searchRequest, index, index.getResultSize(), 0.5,
                    fallbackEntityType, parameterUniverse, false);
        } catch (Exception e) {
            // Failures from server lookup, universe lookup or the search all end here as a
            // warning.
            log.warn("Failed to run warm up query.", e);
        }
    }

    /**
     * Any failure listing indices, checked or not, is rethrown as IdentityException with the
     * original as cause.
     */
    private String[] queryListOfIndices(Server server) throws IdentityException {
        try {
            final GetIndicesAction getIndicesAction = GetIndicesAction.submit(dataClientService, server);
            return getIndicesAction.getIndices();
        } catch (Exception exception) {
            throw new IdentityException("Failed to fetch list of indices", exception);
        }
    }

    /**
     * Lists data-client indices on a server with health, leaving out internal ones, and marks
     * those linked to a database record with its id, project and creation date.
     */
    public ESIndicesResponse getListOfIndices(Long serverId) throws IdentityException {
        Server server = getServerById(serverId);
        String[] indices = queryListOfIndices(server);
        try {
            GetIndicesWithStatusesAction getIndicesWithStatusesAction = GetIndicesWithStatusesAction.submit(dataClientService, server);
            List<Index> linkedIndices = getIndicesByServer(serverId);
            // Fixed internal index names are skipped, along with names starting with "." or
            // "top_queries".
            List<String> indexNamesToSkip = List.of("classifications", "basis_stopwords", "basis_overrides", "basis_params", "documentindex");
            List<ESIndexRB> esIndices = new ArrayList<>();
            for (String indexName : indices) {
                // A name is shown only when it is in none of the three skip cases.
                if (!(indexNamesToSkip.contains(indexName) || indexName.charAt(0) == '.' || indexName.startsWith("top_queries"))) {
                    // Health comes from a separate status call, so an index missing from its map
                    // is listed with null health.
                    String health = getIndicesWithStatusesAction.getStatusMap().get(indexName);
                    // Matched by exact data-client name among this server's database records; an
                    // unlinked index gets null id, project and date.
                    Optional<Index> linkedIndex = linkedIndices.stream()
                            .filter(item -> item.getElasticIndexName().equals(indexName))
                            .findAny();
                    ESIndexRB esIndex = ESIndexRB.builder()
                            .rmsId(linkedIndex.map(Index::getId).orElse(null))
                            .name(indexName)
                            .health(health)
                            .linkedProjectId(linkedIndex.isPresent() ? linkedIndex.get().getProjectId() : null)
                            .dateCreated(linkedIndex.map(Index::getCreatedOnDate).orElse(null))
                            .build();
                    esIndices.add(esIndex);
                }
            }
            // An empty list of visible indices gives a response with an empty list, not an error.
            return ESIndicesResponse.builder().indices(esIndices).build();
        } catch (Exception exception) {
            log.error("Exception occurred while getting health data for indices.", exception);
            throw new IdentityException("Failed to get health data for indices.", exception);
        }
    }

    /**
     * Returns the configured search defaults so callers can show or reuse them without reading
     * configuration themselves.
     */
    public ElasticsearchConfigurationRB getElasticsearchConfiguration() {
        return ElasticsearchConfigurationRB.builder()
                .windowSize(windowSize)
                .resultSize(resultSize)
                .scoreIfNull(scoreIfNull)
                .matchThreshold(matchThreshold)
                .displayThreshold(displayThreshold)
                .enableExactMatch(enableExactMatch)
                .build();
    }

    /**
     * Runs one scheduled refresh of an index: download the file, rebuild the alternate index,
     * ingest into it and wait for the result. Every exception is caught and passed to
     * handleFailure, so this method never throws.
     */
    public void runIndexUpdate(Long schedulerId) {
        // A fresh job id per run keeps each refresh's ingest job separate.
        String ingestJobId = UUID.randomUUID().toString();
        // Stays null until the ingest item exists; handleFailure uses it to choose between marking
        // that item FAILED and creating a new failed item.
        Long jobItemId = null;  // Track the job item ID for status polling

        try {
            // Step 1: Retrieve IndexScheduler
            IndexScheduler scheduler = repositoryService.getIndexSchedulerById(schedulerId);
            // A missing scheduler goes through handleFailure too, which then finds no scheduler
            // and only the last-attempted update is tried.
            if(scheduler == null) {
                throw new IdentityInvalidRequestException("Scheduler not found for ID: " + schedulerId);
            }

            // An inactive scheduler returns quietly: no job item is created and no scheduler
            // timestamp changes.
            if (!scheduler.getActive()) {
                log.info("Index Scheduler is inactive, skipping update for index ID: {}", scheduler.getIndexId());
                return;
            }

            // getIndexById throws when the record is absent, and that exception also reaches
            // handleFailure.
            Index index = getIndexById(scheduler.getIndexId());
            if(index == null) {
                throw new IdentityInvalidRequestException("Index not found for ID: " + scheduler.getIndexId());
            }

            // Download, duplication and ingestion all run against this server, the one recorded
            // for the index.
            Server server = repositoryService.findServerById(index.getServerId());

            // Step 2: Download file as MultipartFile using downloadAsMultipartFile
            MultipartFile scheduledFile = downloadAsMultipartFile(index.getFileUrl());


            // Step 3: Create Duplicate Index (temporary index)
            createDuplicateIndex(index.getElasticIndexName(), server, scheduler.getAlternateIndexName());

            // Step 4: Ingest the document into the temporary index
            IngestJobItemRB ingestJobItemRB = ingestJobService.ingestDocumentForIndex(ingestJobId, index, scheduledFile,
                    index.getDelimiter(), true);
            // The item is created before the job is prepared and started, and the ingest call
            // passes true as its last argument.
            ingestJobService.startIngestJob(ingestJobId, ingestJobService.prepareIngestJob(ingestJobId));
            // Set only after the job has started, so failures before this point create a fresh
            // failed item instead.
            jobItemId = Long.parseLong(ingestJobItemRB.getId());

            // Step: 5 Poll IngestJobItem until success or failure
            pollIngestJobStatus(jobItemId, index.getId(), schedulerId, server);
        } catch (Exception e) {
            // Error handling and rollback
            log.error("Error in runIndexUpdate for schedulerId {}: {}", schedulerId, e.getMessage(), e);
            // Only failures that throw come here; a job that finishes as FAILED is recorded by
            // updateSchedulerAfterJobUpdate during polling instead.
            handleFailure(schedulerId, jobItemId);
        }
    }

    /**
     * Blocks the calling thread, checking the job item every 3 seconds until it ends as SUCCESSFUL
     * or FAILED, then updates the scheduler and, on success, drops the old main index.
     */
    void pollIngestJobStatus(Long jobItemId, Long indexId, Long schedulerId, Server server)
            throws InterruptedException, IdentityException, IOException {

        // Start of the current reporting period; it is reset after each long-running warning
        // below.
        Instant startTime = Instant.now();
        boolean finished = false;
        while (!finished) {
            IngestJobItem currentJobItem = ingestJobService.getIngestJobItemById(jobItemId);

            // A vanished job item ends polling with no scheduler update and no index swap.
            if (currentJobItem == null) {
                log.warn("Job item {} not found, stopping polling", jobItemId);
                break;
            }

            // Only these two states end polling; any other status keeps the loop going.
            if (currentJobItem.getStatus() == IngestStatusEnum.SUCCESSFUL ||
                    currentJobItem.getStatus() == IngestStatusEnum.FAILED) {
                log.info("Ingest job {} completed with status: {}", jobItemId, currentJobItem.getStatus());

                // Must run before the scheduler is re-read: after a success it swaps names, so the
                // alternate name now read is the old main index. With main "a" and alternate "b",
                // data goes into "b", the index then points to "b", and "a" is what gets deleted.
                updateSchedulerAfterJobUpdate(jobItemId, indexId, schedulerId);
                // Read fresh from the repository so the swapped alternate name is visible.
                IndexScheduler scheduler = repositoryService.getIndexSchedulerById(schedulerId);

                // On FAILED nothing is deleted; the partly filled alternate index stays until the
                // next run's createDuplicateIndex drops and rebuilds it.
                if(currentJobItem.getStatus() == IngestStatusEnum.SUCCESSFUL) {
                    boolean deleteSuccess = repositoryService.deleteDataClientIndex(
                            dataClientService,
                            server,
                            scheduler.getAlternateIndexName()
                    );
                    // A failed delete is only logged; the next run's createDuplicateIndex still
                    // removes that index before recreating it.
                    if (!deleteSuccess) {
                        log.error("Failed to delete temporary index: {}", scheduler.getAlternateIndexName());
                    }
                }
                finished = true;
            } else {
                // InterruptedException from this sleep leaves the method and reaches
                // runIndexUpdate's catch.
                Thread.sleep(3000); // Wait 3 seconds before polling again
            }

            // A job still running after two minutes is only reported, and polling goes on until it
            // ends, so its index swap and scheduler update still happen.
            if (!finished && Duration.between(startTime, Instant.now()).toMinutes() > 2) {
                log.warn("Ingest job {} still running after two minutes, polling goes on", jobItemId);
                // toMinutes truncates, so "> 2" first holds after 3 full minutes; resetting the
                // start means the warning repeats about every 3 minutes for as long as the job
                // runs.
                startTime = Instant.now();
            }
        }
    }

    /**
     * Records a failed run without throwing: marks or creates a FAILED job item, then stamps the
     * scheduler's last attempt; only IdentityException is caught here.
     */
    private void handleFailure(Long schedulerId, Long jobItemId) {
        try {
            // Try updating an existing job item if we have one
            if (jobItemId != null) {
                // A job item already exists, so it is marked FAILED instead of creating another
                // one.
                ingestJobService.updateIngestJobItemStatus(jobItemId, IngestStatusEnum.FAILED);
            } else {
                // If no job item exists (e.g., failed early in process),
                // create a new failed job item
                IndexScheduler scheduler = repositoryService.getIndexSchedulerById(schedulerId);
                // A missing scheduler leaves no index id to attach a failed item to, so none is
                // created.
                if (scheduler != null) {
                    IngestJobItemEntity failedItem = ingestJobService.createFailedIngestJobItem(scheduler.getIndexId());
                    log.info("Created failed ingest job item with ID: {}", failedItem.getId());
                }
            }

            // Always update the last attempted time
            updateLastAttemptedTime(schedulerId);
        } catch (IdentityException ex) {
            // Only the IdentityException is logged; any other exception from these steps
            // propagates to runIndexUpdate's caller.
            log.error("Failed to handle ingest failure for scheduler {}: {}", schedulerId, ex.getMessage(), ex);
        }
    }



    /**
     * Recreates newIndex with the mapping of originalIndex, dropping any existing newIndex first
     * so no old data or mapping remains.
     */
    public void createDuplicateIndex(String originalIndex, Server server, String newIndex) throws IOException {
        // The target is dropped first because createDataClientIndex leaves an existing index
        // untouched; without this the stale alternate would keep its old content.
        if (IndexExistsAction.submit(dataClientService, server, newIndex).isExists()) {
            repositoryService.deleteDataClientIndex(dataClientService, server, newIndex);
        }
        // The raw mapping is read so it can be serialised back unchanged for the new index.
        GetIndexMappingAction getIndexAction = GetIndexMappingAction.submit(dataClientService, server, originalIndex);
        Map<String, Object> mappings = getIndexAction.getRawMappings();
        // Shards and replicas come from configuration, not from the original index; the existence
        // check inside passes because the target was just removed.
        createDataClientIndex(server.getId(), newIndex, OBJECT_MAPPER.writeValueAsString(mappings), numberOfShards, numberOfReplicas);
    }

    /**
     * Applies a finished job's result to the scheduler: on success it swaps the main and alternate
     * index names; in both outcomes it stores the status and the next run time from the cron
     * expression.
     */
    public void updateSchedulerAfterJobUpdate(Long jobItemId, Long indexId, Long schedulerId) throws IdentityException {
        // The status is read from the stored entity, not from the polled object.
        IngestJobItemEntity jobItem = repositoryService.getIngestJobItemEntityById(jobItemId);

        // Fetch Index
        IndexEntity indexEntity = indexEntityRepository.findById(indexId)
                .orElseThrow(() -> new IdentityException("Index not found"));

        // Fetch IndexScheduler
        IndexSchedulerEntity schedulerEntity = indexSchedulerRepository.findById(schedulerId)
                .orElseThrow(() -> new IdentityException("Scheduler not found"));

        // Update Scheduler
        if (jobItem.getStatus() == IngestStatusEnum.SUCCESSFUL) {
            // Swap the indexes
            String currentElasticIndexName = indexEntity.getElasticIndexName();
            // Both names are captured before either is overwritten, which lets the swap work
            // without a temporary variable.
            String currentAlternateIndexName = schedulerEntity.getAlternateIndexName();

            // Update the main index's elastic index name to point to the alternate
            indexEntity.setElasticIndexName(currentAlternateIndexName);

            // Update the scheduler's alternate index name to the old main index
            schedulerEntity.setAlternateIndexName(currentElasticIndexName);
            // Success stamps only the last successful update; the last-attempted time is left as
            // it was.
            schedulerEntity.setLastSuccessfulUpdate(ZonedDateTime.now());

            // Save the index entity
            indexEntityRepository.save(indexEntity);
        } else if (jobItem.getStatus() == IngestStatusEnum.FAILED) {
            // A failed job stamps only the last attempt; the main index still points at its
            // previous data.
            schedulerEntity.setLastAttemptedUpdate(ZonedDateTime.now());
        }

        // Stored for any status, including values other than SUCCESSFUL or FAILED, with neither
        // timestamp changed in that case.
        schedulerEntity.setLastJobStatus(jobItem.getStatus());
        // The next run time is recomputed from the cron expression relative to now.
        schedulerEntity.setNextScheduledUpdate(CronUtils.getNextScheduledUpdate(schedulerEntity.getCronExpression()));

        // Save the updated scheduler
        indexSchedulerRepository.save(schedulerEntity);
    }

    /**
     * Marks the scheduler's last attempt as FAILED now and recomputes its next run; an unknown
     * scheduler id throws IdentityException.
     */
    public void updateLastAttemptedTime(Long schedulerId) throws IdentityException {
        IndexSchedulerEntity schedulerEntity = indexSchedulerRepository.findById(schedulerId)
                .orElseThrow(() -> new IdentityException("Scheduler not found with ID: " + schedulerId));

        // Sets the same three values that updateSchedulerAfterJobUpdate sets for a failed job, so
        // both failure paths leave the scheduler in the same shape.
        schedulerEntity.setLastAttemptedUpdate(ZonedDateTime.now());
        schedulerEntity.setLastJobStatus(IngestStatusEnum.FAILED);
        schedulerEntity.setNextScheduledUpdate(CronUtils.getNextScheduledUpdate(schedulerEntity.getCronExpression()));

        indexSchedulerRepository.save(schedulerEntity);
    }

    /**
     * Takes a primitive long, so passing a null Long unboxes and throws NullPointerException
     * before any lookup.
     */
    public Index getIndexById(long indexId) throws IdentityException {
        // Throws instead of returning null, so callers never receive a null Index from here.
        IndexEntity indexEntity = indexEntityRepository.findById(indexId)
                .orElseThrow(() -> new IdentityException("Index not found with ID: " + indexId));
        // Returns a new model object; changes to it are not stored until mapped back and saved.
        return modelMapper.map(indexEntity, Index.class);
    }
}
