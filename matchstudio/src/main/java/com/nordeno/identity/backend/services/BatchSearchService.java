/*
 * Manages batch search jobs from upload to export: an uploaded delimited file is parsed into
 * records, and those records are stored as JSON in a dynamic config row whose id is kept on the
 * job entity. A later run reads those records back and runs one BatchSearchTask per record on a
 * fixed thread pool. It stores the successful results as JSON in a second dynamic config row and
 * appends failed rows to an indexed error document. The read, paging, export and delete methods
 * all find these stored rows through the ids held on the job. A job must be created through
 * createAndSaveBatchSearchJob before performBatchSearch, because the run needs the record document
 * id that creation sets. In limited mode the service-wide lock allows only one run at a time, and
 * the daily search quota caps how many records are searched.
 */
package com.nordeno.identity.backend.services;

import com.basistech.rni.match.address.AddressSpecBuilder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.nordeno.identity.backend.callables.BatchSearchTask;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.beans.rest.BatchSearchJobRB;
import com.nordeno.identity.common.beans.rest.IndexSearchFieldRB;
import com.nordeno.identity.common.beans.rest.IndexSearchRB;
import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.EvaluateStatusEnum;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.exceptions.IdentityEvaluationNotFoundException;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.exceptions.MatchStudioEvaluationErrorException;
import com.nordeno.identity.common.model.BatchNameTypeMapping;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.model.BatchSearchRecord;
import com.nordeno.identity.common.model.BatchSearchRecordsResponse;
import com.nordeno.identity.common.model.BatchSearchResult;
import com.nordeno.identity.common.model.Document;
import com.nordeno.identity.common.model.EntityType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.SearchResponseEntities;
import com.nordeno.identity.common.model.SearchResponseForIndex;
import com.nordeno.identity.common.model.SearchedEntityType;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.parsers.AbstractParser;
import com.nordeno.identity.common.parsers.DelimitedParser;
import com.nordeno.identity.common.util.AddressUtils;
import com.nordeno.identity.common.util.FileUtils;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.documents.DeleteDocumentAction;
import com.nordeno.identity.data.actions.documents.GetDocumentAction;
import com.nordeno.identity.data.actions.search.SearchActionHelpers;
import com.nordeno.identity.data.actions.search.SearchIndexAction;
import com.nordeno.identity.data.actions.servers.PingHostAction;
import com.nordeno.identity.data.entities.BatchNameTypeMappingEntity;
import com.nordeno.identity.data.entities.BatchSearchJobEntity;
import com.nordeno.identity.data.entities.DynamicConfigResponseEntity;
import com.nordeno.identity.data.repositories.BatchSearchJobRepository;
import com.nordeno.identity.data.repositories.DynamicConfigResponseRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.elasticsearch.ElasticsearchException;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * A service class for managing the data around batch searches performed within
 * Match Studio.  Contains methods, related to manipulating and storing batch
 * search job data, directly in the local database, and runs the actual batch
 * searches against Elasticsearch.
 * Also provides functions to allow for exporting the data contained within a batch search
 * to a CSV or Excel file.
 */
@Service
@Slf4j
public class BatchSearchService extends CSVFileOperations {

    /**
     * Public message used when a task's future fails or the wait is interrupted while collecting
     * results, so callers see one fixed text.
     */
    public static final String ERROR_CALCULATING_RNI_SCORES = "Error calculating Match scores";
    /**
     * The character class intersection keeps carriage return, line feed and tab out of this first
     * pass, so only the other ASCII control characters are removed by it.
     */
    private static final Pattern NON_PRINTABLE_CHARS_REGEX = Pattern.compile("[\\p{Cntrl}&&[^\r\n\t]]");
    /**
     * \p{C} covers the whole Unicode Other category: control, format, private-use, surrogate and
     * unassigned code points. That category includes \r, \n and \t, so this second pass also
     * strips whatever the first pattern left behind.
     */
    private static final Pattern CONTROL_CHARS_REGEX = Pattern.compile("\\p{C}");
    /**
     * One shared mapper reads and writes the stored record lists, result lists and failure lists.
     * Jackson mappers may be shared across threads once configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Template for the log line, which carries the raw Elasticsearch message for the backend log.
     */
    private static final String BATCH_SEARCH_LOG_ERROR = "Issue in Batch Search: %s";
    /**
     * Template for the message returned to the caller, which points to the backend log for the
     * details.
     */
    private static final String BATCH_SEARCH_QUERY_ERROR = "Issue in Batch Search Query: %s. Details in backend.log";

    private final ModelMapper modelMapper;
    private DocumentService documentService;
    private MatchConfigurationService matchConfigurationService;
    /**
     * Holds the job entities themselves. Parsed records and results are not kept here but in
     * dynamic config rows.
     */
    private BatchSearchJobRepository batchSearchJobRepository;
    /**
     * Used only when duplicating a job, to read the stored record JSON back by the job's record
     * document id.
     */
    private DynamicConfigResponseRepository dynamicConfigResponseRepository;
    private DataClientService dataClientService;
    private final RepositoryService repositoryService;
    private final UsageService usageService;
    /**
     * Limited mode read from here changes several things: it takes the run lock, narrows the
     * window size bounds, caps live result size at 5 and applies the daily search quota.
     */
    private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    /**
     * Taken only in limited mode. Because this service is a single Spring bean, the lock
     * serializes every async run of performBatchSearch(long) across threads.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Number of worker threads in the pool created for each run of performBatchSearch. Defaults to
     * 4.
     */
    @Value("${evaluate.thread.pool-size:4}")
    private int poolSize;
    /**
     * Copied onto each newly uploaded job at build time. The job's own copy is what searches later
     * pass to SearchIndexAction, so changing this property does not affect existing jobs.
     */
    @Value("${app.elasticsearch.scoreIfNull:0.5}")
    private double scoreIfNull;
    /**
     * Working directory for transferred uploads and for the temporary CSVs written when
     * duplicating. Defaults to /tmp/ingest.
     */
    @Value("${app.evaluate.directory:/tmp/ingest}")
    private String batchSearchDir;
    /**
     * Passed straight through to SearchIndexAction on every live record search.
     */
    @Value("${app.elasticsearch.enableExactMatch:false}")
    private boolean enableExactMatch;

    @Autowired
    public BatchSearchService(ModelMapper modelMapper, DocumentService documentService,
                              MatchConfigurationService matchConfigurationService,
                              BatchSearchJobRepository batchSearchJobRepository,
                              DynamicConfigResponseRepository dynamicConfigResponseRepository,
                              DataClientService dataClientService,
                              RepositoryService repositoryService,
                              UsageService usageService,
                              MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
        this.modelMapper = modelMapper;
        this.documentService = documentService;
        this.matchConfigurationService = matchConfigurationService;
        this.batchSearchJobRepository = batchSearchJobRepository;
        this.dynamicConfigResponseRepository = dynamicConfigResponseRepository;
        this.dataClientService = dataClientService;
        this.repositoryService = repositoryService;
        this.usageService = usageService;
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
    }

    /**
     * The job is built from the upload and then saved with resetConfigFromIndex true, so its
     * window, result size, thresholds and match configuration start as the index's defaults. The
     * returned bean carries an empty list.
     */
    public BatchSearchJobRB uploadBatchSearchFile(String batchSearchJobId, MultipartFile file, Long indexId, List<String> detectedHeader, boolean isPermanent) throws IOException, IdentityException {
        BatchSearchJob batchSearchJob = createAndSaveBatchSearchJob(
                transferFileAndBuildBatchSearchJob(batchSearchJobId, file, indexId, detectedHeader, isPermanent), true);

        return BatchSearchJobRB.fromBatchSearchJob(batchSearchJob, new ArrayList<>());
    }

    /**
     * Rebuilds an input CSV from the original job's stored records so that the copy parses its own
     * record document. The copy then reuses the original's settings and mappings under a new
     * random job id.
     */
    public BatchSearchJobRB duplicateBatchSearchJob(String batchSearchJobId) throws IdentityException, IOException {
        // The id arrives as text and is parsed here, so a non-numeric id fails with
        // NumberFormatException before any lookup.
        BatchSearchJob originalBatchSearchJob = getBatchSearchJobById(Long.parseLong(batchSearchJobId));

        //Generate a CSV File to keep all jobs for every duplicate unique - with NO file name overlap
        Path filePath = generateCsvInputFromBatchSearchJob(originalBatchSearchJob);
        BatchNameTypeMapping nameTypeMappings = originalBatchSearchJob.getNameTypeMapping();
        // The name/type mapping carried into the duplicate, when present, has its job id cleared
        // before the new job is built and saved.
        if (nameTypeMappings != null) {
            nameTypeMappings.setBatchJobId(null);
        }

        // uploadTime is the moment of duplication, not the original's, and the copy starts as
        // QUEUED with no results or failure document.
        BatchSearchJob batchSearchJob = BatchSearchJob.builder()
                .batchSearchJobId(UUID.randomUUID().toString())
                .detectedHeader(originalBatchSearchJob.getDetectedHeader())
                .originalFileName(originalBatchSearchJob.getOriginalFileName())
                .windowSize(originalBatchSearchJob.getWindowSize())
                .resultSize(originalBatchSearchJob.getResultSize())
                .matchThreshold(originalBatchSearchJob.getMatchThreshold())
                .displayThreshold(originalBatchSearchJob.getDisplayThreshold())
                .matchConfigurationId(originalBatchSearchJob.getMatchConfigurationId())
                .mappings(originalBatchSearchJob.getMappings())
                .nameTypeMapping(originalBatchSearchJob.getNameTypeMapping())
                .filePath(filePath)
                .indexId(originalBatchSearchJob.getIndexId())
                .uploadTime(ZonedDateTime.now())
                .status(EvaluateStatusEnum.QUEUED)
                .scoreIfNull(originalBatchSearchJob.getScoreIfNull())
                .isPermanent(false) // Duplicated jobs are never permanent
                .build();


        // resetConfigFromIndex is false so the thresholds copied above are kept.
        // createAndSaveBatchSearchJob also deletes the temporary CSV once it is parsed.
        BatchSearchJob createdBatchSearchJob = createAndSaveBatchSearchJob(batchSearchJob, false);
        return BatchSearchJobRB.fromBatchSearchJob(createdBatchSearchJob, new ArrayList<>());
    }

    /**
     * Writes the job's stored records back out as CSV: one header line in detectedHeader order,
     * then one line per record with values in the same order. The path to the new file is returned
     * for re-parsing.
     */
    private Path generateCsvInputFromBatchSearchJob(final BatchSearchJob originalBatchSearchJob) throws IdentityException, IOException {
        List<String> headers = originalBatchSearchJob.getDetectedHeader();

        String documentId = originalBatchSearchJob.getBatchSearchDocumentId();

        // A missing record document row ends the duplication with a bare IdentityException.
        DynamicConfigResponseEntity dynamicConfigResponseEntity = dynamicConfigResponseRepository
                .findById(Long.parseLong(documentId))
                .orElseThrow(IdentityException::new);

        BatchSearchRecordsResponse batchSearchRecordsResponse = OBJECT_MAPPER
                .readValue(dynamicConfigResponseEntity.getConfigResponse(), BatchSearchRecordsResponse.class);

        // Only the part after the last slash or backslash is kept. For example,
        // "C:\data\people.csv" gives "people.csv", and the file becomes "people.csv" followed by a
        // random UUID and ".tmp", so repeated duplicates never collide. A null name becomes the
        // text "null".
        String originalName = String.valueOf(originalBatchSearchJob.getOriginalFileName());
        String baseName = originalName.substring(
                Math.max(originalName.lastIndexOf('/'), originalName.lastIndexOf('\\')) + 1);
        String fileName = baseName + UUID.randomUUID() + ".tmp";
        // The resolved, normalized path is compared against the normalized base directory, and any
        // name that would land outside batchSearchDir is rejected.
        Path filePath = Paths.get(batchSearchDir, fileName);
        Path baseDir = Paths.get(batchSearchDir).toAbsolutePath().normalize();
        if (!filePath.toAbsolutePath().normalize().startsWith(baseDir)) {
            throw new IdentityException("Invalid file name");
        }
        // try-with-resources closes and flushes the writer before the path is returned, so the
        // parser later reads the complete file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath.toFile()))) {
            writer.write(generateCsvFileLine(headers));
            for (BatchSearchRecord batchRecord : batchSearchRecordsResponse.getBatchSearchRecords()) {
                List<String> values = new ArrayList<>();
                // Each value is looked up by header and written in header order, so every column
                // lines up with the header line written above.
                for (String header : headers) {
                    values.add(batchRecord.getFields().get(header).toString());
                }
                writer.write(generateCsvFileLine(values));
            }
        }

        return filePath;
    }

    /**
     * Puts the upload on disk under batchSearchDir and returns a QUEUED job that has no search
     * settings yet. The copy is made only when the upload's content type is not in
     * DelimitedParser.DELIMITED_FILE_TYPES; otherwise filePath stays null.
     */
    private BatchSearchJob transferFileAndBuildBatchSearchJob(String batchSearchJobId, MultipartFile uploadedFile, Long indexId, List<String> detectedHeader, boolean isPermanent) throws IOException {

        Path filePath = null;
        if (!DelimitedParser.DELIMITED_FILE_TYPES.contains(uploadedFile.getContentType())) {
            filePath = FileUtils.transferFile(uploadedFile, "rms-evaluate", batchSearchDir);
        }

        // Window size, result size, thresholds and match configuration are left unset here; the
        // createAndSaveBatchSearchJob call with reset on fills them from the index.
        return BatchSearchJob.builder()
                .batchSearchJobId(batchSearchJobId)
                .detectedHeader(detectedHeader)
                .originalFileName(uploadedFile.getOriginalFilename())
                .filePath(filePath)
                .indexId(indexId)
                .uploadTime(ZonedDateTime.now())
                .status(EvaluateStatusEnum.QUEUED)
                .scoreIfNull(scoreIfNull)
                .isPermanent(isPermanent)
                .build();
    }

    /**
     * Checks that the index exists, optionally copies index defaults onto the job, then parses the
     * source file into stored records. The file is always removed afterwards, and the job is saved
     * as an entity and mapped back with its path restored as a Path.
     */
    public BatchSearchJob createAndSaveBatchSearchJob(BatchSearchJob batchSearchJob, boolean resetConfigFromIndex) throws IOException, IdentityException {
        if(!repositoryService.checkIndexExistsById(batchSearchJob.getIndexId())) {
            throw new MatchStudioEvaluationErrorException("Index does not exist");
        }

        // The index also supplies the server id used for any failure document created during
        // parsing.
        Index index = repositoryService.getIndexById(batchSearchJob.getIndexId());
        if (resetConfigFromIndex) {
            //set defaults from index
            batchSearchJob.setWindowSize(index.getWindowSize());
            batchSearchJob.setResultSize(index.getResultSize());
            batchSearchJob.setMatchThreshold(index.getMatchThreshold());
            batchSearchJob.setDisplayThreshold(index.getDisplayThreshold());
            batchSearchJob.setMatchConfigurationId(index.getMatchConfigurationId());
        }

        // On any parse or store failure the job is marked FAILED, the error is logged and
        // rethrown, and control never reaches the save below, so no entity is written.
        try {
            batchSearchJob = persistBatchSearchDocument(batchSearchJob, index.getServerId());
            batchSearchJob.setStatus(EvaluateStatusEnum.QUEUED);
        } catch (IOException | IdentityException | RuntimeException exception) {
            log.info("Error persisting batch search document", exception);
            batchSearchJob.setStatus(EvaluateStatusEnum.FAILED);
            throw exception;
        } finally {
            // The finally block deletes the source file whether parsing succeeded or failed. From
            // here on the records exist only in the dynamic config row, while the saved entity
            // still carries the now-missing path.
            Path filePath = batchSearchJob.getFilePath();
            if (filePath != null) {
                try {
                    Files.deleteIfExists(batchSearchJob.getFilePath());
                } catch (IOException e) {
                    log.info("Error persisting batch search document", e);
                }
            }
        }

        // The DTO is mapped to an entity for saving, and the saved entity, which now has its
        // generated id, is mapped back for the caller.
        BatchSearchJobEntity batchSearchJobEntity = batchSearchJobRepository.save(modelMapper.map(batchSearchJob, BatchSearchJobEntity.class));
        return setFilePath(batchSearchJobEntity);
    }

    /**
     * Removes a failure document from the "documentindex" index. Nothing happens for an empty id,
     * or when the ping to the server does not report successful authentication.
     */
    public void deleteDocumentForBatchSearch(String documentId, Long serverId) throws IOException {
        Server server = repositoryService.findServerById(serverId);
        if (!StringUtils.isEmpty(documentId) && PingHostAction.submit(dataClientService, server).isAuthenticationSuccessful()) { //perms check
            DeleteDocumentAction.submit(dataClientService, server, "documentindex", documentId);
        }
    }

    /**
     * Partial update of a stored job. Each field is applied only when present, so null, empty or
     * non-positive values in the request mean "leave as is". The window size is validated before
     * it touches the entity.
     */
    public BatchSearchJob updateBatchSearchJobForMapping(Long batchSearchId, BatchSearchJob batchSearchJob) throws IdentityException {
        // A missing job stops the update here, before any field is changed.
        BatchSearchJobEntity existingEntity = batchSearchJobRepository.findById(batchSearchId)
                .orElseThrow(() -> new IdentityException("Requested batch search does not exist"));

        // An empty mapping map counts as absent, so a job's column mappings can be replaced but
        // never cleared through this method.
        if (batchSearchJob.getMappings() != null && !batchSearchJob.getMappings().isEmpty()) {
            existingEntity.setMappings(batchSearchJob.getMappings());
        }

        if (batchSearchJob.getNameTypeMapping() != null) {
            BatchNameTypeMapping nameTypeMappingDTO = batchSearchJob.getNameTypeMapping();
            // With no existing name/type mapping, a new entity is created and linked both ways to
            // the job, so saving the job cascades it. Otherwise the existing row is updated in
            // place, keeping its identity.
            if (existingEntity.getNameTypeMapping() == null) {
                BatchNameTypeMappingEntity newMapping = new BatchNameTypeMappingEntity();
                newMapping.setPerson(nameTypeMappingDTO.getPerson());
                newMapping.setOrganization(nameTypeMappingDTO.getOrganization());
                newMapping.setLocation(nameTypeMappingDTO.getLocation());
                newMapping.setBatchSearchJob(existingEntity);
                existingEntity.setNameTypeMapping(newMapping);
            } else {
                BatchNameTypeMappingEntity existingMapping = existingEntity.getNameTypeMapping();
                existingMapping.setPerson(nameTypeMappingDTO.getPerson());
                existingMapping.setOrganization(nameTypeMappingDTO.getOrganization());
                existingMapping.setLocation(nameTypeMappingDTO.getLocation());
            }
        }

        // Validation runs against a throwaway DTO copy. If updateWindowSize throws, the exception
        // leaves the method before the entity's window size is set and before the save below.
        if (batchSearchJob.getWindowSize() > 0) {
            BatchSearchJob tempDTO = modelMapper.map(existingEntity, BatchSearchJob.class);  // Temporary DTO for validation
            updateWindowSize(tempDTO, batchSearchJob);  // Validate via DTO
            existingEntity.setWindowSize(tempDTO.getWindowSize());  // Update the entity only after successful validation
        }

        if (batchSearchJob.getResultSize() > 0) {
            existingEntity.setResultSize(batchSearchJob.getResultSize());
        }

        if (batchSearchJob.getMatchThreshold() > 0) {
            existingEntity.setMatchThreshold(batchSearchJob.getMatchThreshold());
        }

        if (batchSearchJob.getDisplayThreshold() > 0) {
            existingEntity.setDisplayThreshold(batchSearchJob.getDisplayThreshold());
        }

        // Handle matchConfigurationId
        if (batchSearchJob.getMatchConfigurationId() != null) {
            existingEntity.setMatchConfigurationId(batchSearchJob.getMatchConfigurationId());
        }

        // Save the updated entity
        BatchSearchJobEntity savedEntity = batchSearchJobRepository.save(existingEntity);
        return modelMapper.map(savedEntity, BatchSearchJob.class);  // Map back to DTO for the response
    }

    private void updateWindowSize(BatchSearchJob existingBatchSearchJob, BatchSearchJob batchSearchJob) throws IdentityException {
        // Limited mode allows 25 to 100 and normal mode 1 to 10000, both inclusive. For example,
        // 20 in limited mode fails with "In Match Studio Limited, window size must be between 25
        // and 100.", and 0 never reaches this check because the caller skips non-positive sizes.
        final int minSize = matchStudioGlobalConfiguration.isInLimitedMode() ? 25 : 1;
        final int maxSize = matchStudioGlobalConfiguration.isInLimitedMode() ? 100 : 10000;
        final String errorPrefix = matchStudioGlobalConfiguration.isInLimitedMode() ? "In Match Studio Limited, w" : "W";

        if (batchSearchJob.getWindowSize() >= minSize && batchSearchJob.getWindowSize() <= maxSize) {
            // Update the temporary DTO only after passing validation
            existingBatchSearchJob.setWindowSize(batchSearchJob.getWindowSize());
            return;
        }
        // The prefix ends mid-word on purpose: "W" plus "indow size..." and "...w" plus "indow
        // size..." both spell "window" correctly.
        throw new IdentityException(errorPrefix + "indow size must be between " + minSize + " and " + maxSize + ".");
    }

    /**
     * Runs on the "taskExecutor" pool, so the caller returns at once. Any exception thrown here
     * goes to Spring's async exception handling rather than to the caller.
     */
    @Async("taskExecutor")
    public void performBatchSearch(long batchSearchJobId) throws IdentityException, IOException, InterruptedException {

        // In limited mode the lock is held for the whole run and released in the finally block
        // below, so a second job waits until the first finishes.
        if (matchStudioGlobalConfiguration.isInLimitedMode()) {
            lock.lock();
        }

        try {
            BatchSearchJob batchSearchJob = getBatchSearchJobById(batchSearchJobId);

            // Only SUCCESS jobs are refused here. QUEUED or FAILED jobs go on, and the inner
            // method separately refuses any job that already has a result document.
            if (batchSearchJob.getStatus() == EvaluateStatusEnum.SUCCESS) {
                throw new MatchStudioEvaluationErrorException("Batch Search already done for ID : " + batchSearchJobId);
            }

            // The match configuration's last-run date is updated before the search starts, so it
            // changes even when the run then fails.
            matchConfigurationService.updateLastRunDate(batchSearchJob.getMatchConfigurationId());

            processBatchSearchJob(batchSearchJob);

        } finally {
            if (matchStudioGlobalConfiguration.isInLimitedMode()) {
                lock.unlock();
            }
        }
    }

    /**
     * Loads the index and stored records, runs the search and stamps the job SUCCESS or FAILED
     * with a completion time. A RuntimeException is logged and turns into FAILED, while checked
     * exceptions escape without saving anything.
     */
    public void processBatchSearchJob(BatchSearchJob batchSearchJob, boolean shouldConsumeSearch)
            throws IdentityException, IOException, InterruptedException {
        log.info("Consuming batch search Job ID={}", batchSearchJob.getId());

        try {
            Index index = repositoryService.getIndexById(batchSearchJob.getIndexId());

            BatchSearchRecordsResponse batchSearchRecordsResponse = repositoryService
                    .getBatchSearchRecords(Long.parseLong(batchSearchJob.getBatchSearchDocumentId()));

            // The total is set from the stored record count. The inner method returns a reloaded
            // job, so this value survives only if the reloaded copy carries it too.
            batchSearchJob.setTotalRecords(batchSearchRecordsResponse.getTotal());

            // The reassignment matters: the returned object is the reloaded job holding the result
            // and failure document ids, and that object is the one saved below.
            batchSearchJob = performBatchSearch(index, batchSearchRecordsResponse, batchSearchJob, shouldConsumeSearch);

            batchSearchJob.setStatus(EvaluateStatusEnum.SUCCESS);
        } catch (RuntimeException exception) {
            log.error(exception.getMessage(), exception);
            batchSearchJob.setStatus(EvaluateStatusEnum.FAILED);
        }

        batchSearchJob.setCompletedDate(ZonedDateTime.now());
        repositoryService.saveBatchSearchJob(batchSearchJob);
    }

    /**
     * Default entry point, which counts the run against the limited-mode daily quota.
     */
    public void processBatchSearchJob(BatchSearchJob batchSearchJob)
            throws IdentityException, IOException, InterruptedException {
        processBatchSearchJob(batchSearchJob, true);
    }

    /**
     * Runs one search task per stored record on a fresh thread pool, splits the outcomes into
     * results and per-row errors, and stores the results as JSON. Failed rows are recorded in the
     * failure document, and the reloaded job is returned with the new ids set.
     */
    public BatchSearchJob performBatchSearch(Index index, BatchSearchRecordsResponse batchSearchRecordsResponse,
                                             BatchSearchJob batchSearchJob, boolean shouldConsumeSearch)
            throws InterruptedException, IdentityException, IOException {
        boolean limitedMode = matchStudioGlobalConfiguration.isInLimitedMode();

        // With quota counting on and no searches left, the run stops before any server lookup or
        // thread pool is created.
        if(limitedMode && shouldConsumeSearch && usageService.getCurrentUsage().getSearchesRemaining() <= 0) {
            throw new  IdentityException("Daily searches exhausted.");
        }

        Server server = repositoryService.getServerById(index.getServerId());

        // The job is marked FAILED up front, so any exit by exception leaves that status on this
        // object. A normal return is turned into SUCCESS by processBatchSearchJob.
        batchSearchJob.setStatus(EvaluateStatusEnum.FAILED);
        // The path is captured now because the job is reloaded later, and it is put back at the
        // end if the reloaded copy lacks one.
        Path fullFilePath = batchSearchJob.getFilePath();
        // A stored result document id means this job already ran, so a second run is refused.
        if (!StringUtils.isEmpty(batchSearchJob.getBatchSearchResultDocumentId())) {
            throw new IdentityEvaluationNotFoundException("Evaluation already done");
        }

        List<BatchSearchResult> results = new ArrayList<>();

        String universe = repositoryService.getUniverseForMatchConfiguration(batchSearchJob.getMatchConfigurationId());

        // One counter, starting at 1, is handed to every task, so all tasks in this run share it.
        AtomicInteger count = new AtomicInteger(1);
        // A new pool is created per run with poolSize threads and is shut down before the method
        // returns normally.
        ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
        List<BatchSearchTask> callables = new ArrayList<>();
        int searchesToRun = batchSearchRecordsResponse.getTotal();

        boolean jobNotFullyProcessedSearchLimitAlreadyReached = false;

        //Check how many searches should actually be run when in limited mode
        if(limitedMode && shouldConsumeSearch
                && usageService.getCurrentUsage().getSearchesRemaining() < searchesToRun) {
            //If not enough searches for a full run, run whatever is available
            searchesToRun = usageService.getCurrentUsage().getSearchesRemaining();
            jobNotFullyProcessedSearchLimitAlreadyReached = true;
        }

        // Records are taken by list position 0 up to searchesToRun minus 1. For example, a total
        // of 40 with 15 searches remaining builds tasks for the first 15 records and sets the
        // partial-run flag. The usage service is handed to the tasks only when quota counting
        // applies; otherwise they get null.
        for (int i = 0; i < searchesToRun; i++) {
            BatchSearchRecord batchSearchRecord = batchSearchRecordsResponse.getBatchSearchRecords().get(i);
            BatchSearchTask batchSearchCallable = new BatchSearchTask(batchSearchRecord, (long) i,
                    (long) batchSearchRecordsResponse.getTotal(), universe, index, batchSearchJob, count, dataClientService,
                    repositoryService, limitedMode && shouldConsumeSearch ? usageService : null, server);
            callables.add(batchSearchCallable);
        }

        List<Future<BatchSearchResult>> futures;

        try {
            // invokeAll blocks until every task has finished or failed, and it returns the futures
            // in the same order as the task list.
            futures = executorService.invokeAll(callables);

        } catch (InterruptedException exception) {
            // An interrupt while waiting restores the thread's interrupt flag and reports the run
            // as a calculation failure.
            exception.printStackTrace();
            log.error(exception.getMessage());

            Thread.currentThread().interrupt();
            throw new IdentityEvaluationNotFoundException("Error calculating Match batch searches.");
        }

        // Results that carry an error message are set apart: they are neither counted nor stored
        // with the results, and they go to the failure document instead.
        ArrayList<BatchSearchResult> rowMappingErrors = new ArrayList<>();

        for (Future<BatchSearchResult> future : futures) {
            try {
                // get() does not block here because invokeAll already waited. A task that threw
                // surfaces as ExecutionException and aborts the whole run.
                BatchSearchResult batchSearchResult = future.get();

                if (batchSearchResult.getErrorMessage() != null) {
                    rowMappingErrors.add(batchSearchResult);
                } else {
                    results.add(batchSearchResult);
                }
            } catch (InterruptedException exception) {
                exception.printStackTrace();
                log.error(exception.getMessage());

                executorService.shutdown();
                Thread.currentThread().interrupt();
                throw new IdentityEvaluationNotFoundException(ERROR_CALCULATING_RNI_SCORES);
            } catch (ExecutionException exception) {
                exception.printStackTrace();
                log.error(exception.getMessage());

                executorService.shutdown();
                throw new IdentityEvaluationNotFoundException(ERROR_CALCULATING_RNI_SCORES);
            }
        }

        executorService.shutdown();

        // The pool threads are already idle, so ten seconds is only a bound on shutdown. If it is
        // exceeded, the run fails even though all searches completed.
        if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
            throw new MatchStudioEvaluationErrorException("Batch Search: executor service failed to shut down");
        }

        // The job is reloaded from storage so any state saved during the run is picked up. Every
        // setter below acts on this fresh copy, which is what the method returns.
        batchSearchJob = repositoryService.findBatchSearchJobById(batchSearchJob.getId());

        if(jobNotFullyProcessedSearchLimitAlreadyReached) {
            batchSearchJob.setNotFullyProcessedSearchLimitReached(true);
        }

        // Only successful results count. For example, 15 tasks with 2 per-row errors gives 13
        // records processed.
        batchSearchJob.setRecordsProcessed(results.size());

        ObjectWriter objectWriter = new ObjectMapper().writer();

        // Storing batch search results

        DynamicConfigResponseEntity dynamicConfigResponseEntity = DynamicConfigResponseEntity
                .builder()
                .configResponse(objectWriter.writeValueAsString(results))
                .typeProfile("batch-search-" + UUID.randomUUID())
                .build();

        batchSearchJob.setBatchSearchResultDocumentId(String.valueOf(
                repositoryService.saveDynamicConfigForClassification(dynamicConfigResponseEntity)));

        if (batchSearchJob.getFilePath() == null) {
            batchSearchJob.setFilePath(fullFilePath);
        }

        // Per-row errors are added only when present, and they append to any failure document
        // already made while parsing.
        if (!rowMappingErrors.isEmpty()) {
            addIngestRecordFailuresToDocument(
                    rowMappingErrors,
                    batchSearchRecordsResponse.getBatchSearchRecords(),
                    batchSearchJob,
                    index.getServerId());
        }

        return batchSearchJob;
    }

    /**
     * Turns per-row search errors into failure entries and merges them into the job's failure
     * document, creating the document if needed. The new document id is stored on the job. The
     * recordId is used directly as a list index; this works because parsing numbers kept rows 0,
     * 1, 2... in list order.
     */
    private void addIngestRecordFailuresToDocument(ArrayList<BatchSearchResult> ingestRecordFailures,
                                                   List<BatchSearchRecord> batchSearchRecords,
                                                   BatchSearchJob batchSearchJob,
                                                   Long serverId) throws IOException {

        ArrayList<IngestRecordFailure> recordFailures = new ArrayList<>();

        for (BatchSearchResult searchResults : ingestRecordFailures) {

            int recordId = searchResults.getRecordId().intValue();
            // For example, if file rows 1 to 5 have row 3 empty, the kept rows get recordIds 0, 1,
            // 2 and 3 for rows 1, 2, 4 and 5, so recordId 2 fetches position 2, which is row 4.
            BatchSearchRecord errorRecord = batchSearchRecords.get(recordId);

            recordFailures.add(IngestRecordFailure.builder()
                    .actionType("Batch-Search-Perform")
                    .indexName("BATCH-SEARCH")
                    .message("Batch Search Record Processing Error")
                    .errorMessage(searchResults.getErrorMessage())
                    .records(errorRecord.getFields())
                    .rowNumber(errorRecord.getRowNumber().intValue())
                    .build());
        }

        Document errorDoc;

        String ingestRecordFailureDocId = batchSearchJob.getIngestRecordFailuresDocId();

        // When a failure document already exists, its JSON array is read, extended with the new
        // entries and re-indexed through the same Document object. Otherwise a new
        // "BATCH-INGEST-FAIL" document is built from this job.
        if (ingestRecordFailureDocId != null) {
            Document currentDoc = this.documentService.getDocumentById(ingestRecordFailureDocId, serverId);

            List<IngestRecordFailure> existingFailures = OBJECT_MAPPER
                    .readValue(currentDoc.getDocumentText(), new TypeReference<List<IngestRecordFailure>>() {});

            existingFailures.addAll(recordFailures);

            currentDoc.setDocumentText(OBJECT_MAPPER.writeValueAsString(existingFailures));

            errorDoc = currentDoc;
        } else {
            errorDoc = Document.builder()
                    .filename(batchSearchJob.getOriginalFileName())
                    .serverId(serverId)
                    .documentText(OBJECT_MAPPER.writeValueAsString(recordFailures))
                    .isStructured(true)
                    .ingestJobId(batchSearchJob.getBatchSearchJobId())
                    .documentTypeName("BATCH-INGEST-FAIL")
                    .build();
        }

        // indexDocument returns the document id, which overwrites the job's failure document id
        // either way.
        batchSearchJob.setIngestRecordFailuresDocId(this.documentService.indexDocument(errorDoc));
    }

    /**
     * Looks a job up by id and throws when it does not exist, converting the stored path text back
     * into a Path.
     */
    public BatchSearchJob getBatchSearchJobById(Long batchSearchId) throws IdentityException {
        BatchSearchJobEntity batchSearchJobEntity = batchSearchJobRepository.findById(batchSearchId)
                .orElseThrow(() -> new IdentityException("Requested batch search does not exist"));

        return setFilePath(batchSearchJobEntity);
    }

    /**
     * Every job for the index is mapped through setFilePath. An index with no jobs gives an empty
     * list.
     */
    public List<BatchSearchJob> getAllBatchSearchJobsByIndexId(Long indexId) {
        List<BatchSearchJob> returnedBatchSearchJobs = new ArrayList<>();

        this.batchSearchJobRepository.getAllByIndexId(indexId)
                .forEach((batchSearchJobEntity -> returnedBatchSearchJobs.add(setFilePath(batchSearchJobEntity))));

        return returnedBatchSearchJobs;
    }

    /**
     * Same as the index lookup, but keyed on match configuration id.
     */
    public List<BatchSearchJob> getAllBatchSearchJobsForMatchConfiguration(Long matchConfigurationId) {
        List<BatchSearchJob> returnedBatchSearchJobs = new ArrayList<>();
        batchSearchJobRepository.getAllByMatchConfigurationId(matchConfigurationId)
                .forEach(batchSearchJobEntity -> returnedBatchSearchJobs.add(setFilePath(batchSearchJobEntity)));

        return returnedBatchSearchJobs;
    }

    /**
     * Re-runs the live search for one record of a finished or queued job. The record is found by
     * recordId in the stored list, and an unknown id is reported as an IdentityException.
     */
    public List<SearchResponseEntities> getSearchResponseEntitiesForBatchSearch(Long batchSearchId, Long recordId) throws IdentityException, IOException {
        BatchSearchJob batchSearchJob = getBatchSearchJobById(batchSearchId);
        List<BatchSearchRecord> batchSearchRecords = getBatchSearchRecordsForBatchSearch(batchSearchId);

        BatchSearchRecord batchSearchRecord = getBatchSearchRecordByRecordId(batchSearchRecords, recordId);

        if (batchSearchRecord == null) {
            throw new IdentityException("Record ID does not exist");
        }

        return getSearchResponseForBatchSearch(batchSearchJob, batchSearchRecord);
    }

    /**
     * Wraps the per-record entities in a SearchResponseForIndex.
     */
    public SearchResponseForIndex getSearchResponseForBatchSearch(Long batchSearchId, Long recordId) throws IdentityException, IOException {
        List<SearchResponseEntities> searchResponse = getSearchResponseEntitiesForBatchSearch(batchSearchId, recordId);

        return SearchResponseForIndex.builder()
                .searchResponseEntities(searchResponse)
                .build();
    }

    /**
     * Runs one live index search for a record. The match configuration comes from the request when
     * given, otherwise from the index. The job's display threshold is written into the request
     * fields, and result size is forced to 5 in limited mode.
     */
    public List<SearchResponseEntities> searchForBatchSearch(IndexSearchRB fields, Index index, BatchSearchJob batchSearchJob, EntityType entityType) throws IdentityException, IOException {
        Server server = repositoryService.findServerById(index.getServerId());
        Long matchConfigId = StringUtils.isEmpty(fields.getMatchConfigurationId())
                ? index.getMatchConfigurationId()
                : Long.parseLong(fields.getMatchConfigurationId());
        String parameterUniverse = repositoryService.getUniverseForMatchConfiguration(matchConfigId);

        int batchSearchJobResultsSize = matchStudioGlobalConfiguration.isInLimitedMode() ? 5 : batchSearchJob.getResultSize();

        try {
            fields.setDisplayThreshold(Double.toString(batchSearchJob.getDisplayThreshold()));
            SearchIndexAction response = SearchIndexAction.submit(dataClientService, server, fields, index,
                    batchSearchJobResultsSize, batchSearchJob.getScoreIfNull(), entityType, parameterUniverse,
                    enableExactMatch);

            return response.getSearchResponseEntities();
        } catch (ElasticsearchException exception) {
            // When Elasticsearch attached a suppressed cause, its message is logged. Either way
            // the caller gets the exception's detailed message inside BATCH_SEARCH_QUERY_ERROR.
            if (exception.getSuppressed().length > 0 && exception.getSuppressed()[0] != null) {
                log.error(String.format(BATCH_SEARCH_LOG_ERROR, exception.getSuppressed()[0].getMessage()), exception);
                throw new IdentityInvalidRequestException(String.format(
                        BATCH_SEARCH_QUERY_ERROR,
                        exception.getDetailedMessage()));
            }
            log.error(String.format(BATCH_SEARCH_LOG_ERROR, exception.getDetailedMessage()), exception);
            throw new IdentityInvalidRequestException(String.format(
                    BATCH_SEARCH_QUERY_ERROR,
                    exception.getDetailedMessage()));
        }
    }

    /**
     * Builds search fields from the record's mapped columns, works out the entity type from its
     * name/type column, searches, and tags every response entity with the same searched type,
     * which may be null.
     */
    public List<SearchResponseEntities> getSearchResponseForBatchSearch(BatchSearchJob batchSearchJob, BatchSearchRecord batchSearchRecord) throws IdentityException, IOException {
        Index index = repositoryService.getIndexById(batchSearchJob.getIndexId());
        Map<String, Object> recordFields = batchSearchRecord.getFields();

        List<IndexRMSMappingField> fieldMappings = index.getFieldMappings();

        IndexSearchRB fields = createIndexSearchFieldsForBatchSearchJob(fieldMappings, batchSearchJob, recordFields);

        SearchedEntityType searchedEntityType = getEntityTypeFromRecord(fieldMappings, batchSearchJob, recordFields);
        // When no name/type column applies, the search is sent with a null entity type.
        EntityType entityType = searchedEntityType == null ? null : searchedEntityType.getEntityType();

        List<SearchResponseEntities> responseEntities = searchForBatchSearch(fields, index, batchSearchJob, entityType);

        responseEntities.forEach(re -> re.setSearchedEntityType(searchedEntityType));

        return responseEntities;
    }

    /**
     * Turns a record's columns into search fields. Only columns whose mapping id is positive and
     * resolves to an index field are kept. Fields marked DO_NOT_IMPORT or as the name/type field
     * are dropped, and each kept field is searched by its index header with the record value as
     * text.
     */
    private IndexSearchRB createIndexSearchFieldsForBatchSearchJob(List<IndexRMSMappingField> fieldMappings, BatchSearchJob batchSearchJob, Map<String, Object> fields) {
        Set<IndexSearchFieldRB> indexSearchFields = new HashSet<>();

        fields.forEach((header, value) -> {
            IndexSearchFieldRB indexSearchFieldRB = IndexSearchFieldRB.builder().build();
            Long fieldMappingId = batchSearchJob.getMappings().get(header);
            if (fieldMappingId > 0) {
                IndexRMSMappingField mappingField = SearchActionHelpers.getMappingById(fieldMappings, fieldMappingId);
                if (mappingField != null && mappingField.getEsDataFieldType() != ElasticsearchDataTypesEnum.DO_NOT_IMPORT && !mappingField.isNameTypeField()) {
                    indexSearchFieldRB.setField(mappingField.getFieldHeader());
                    indexSearchFieldRB.setValue(String.valueOf(value));
                    indexSearchFields.add(indexSearchFieldRB);
                }
            }
        });

        // Window size and match configuration id are sent as text taken from the job, not from the
        // request.
        return IndexSearchRB.builder()
                .fields(indexSearchFields)
                .windowSize(String.valueOf(batchSearchJob.getWindowSize()))
                .matchConfigurationId(String.valueOf(batchSearchJob.getMatchConfigurationId()))
                .build();
    }

    /**
     * Finds the record's name/type column and resolves its value to an entity type through the
     * job's name/type mapping. Headers are checked in the record's key order, and the first match
     * wins.
     */
    private SearchedEntityType getEntityTypeFromRecord(List<IndexRMSMappingField> fieldMappings, BatchSearchJob batchSearchJob, Map<String, Object> recordFields) {
        String nameTypeFieldName = null;
        IndexRMSMappingField nameTypeField = null;

        for (String header : recordFields.keySet()) {
            Long fieldMappingId = batchSearchJob.getMappings().get(header);

            // A mapping id of -1 marks the header itself as the name/type column with no index
            // field behind it, so nameTypeField stays null. An id of 0 means the column is ignored
            // and is skipped.
            if (fieldMappingId == -1) {
                nameTypeFieldName = header;
                break;
            } else if (fieldMappingId == 0) {
                continue;
            }

            IndexRMSMappingField mappingField = SearchActionHelpers.getMappingById(fieldMappings, fieldMappingId);
            if (mappingField != null && mappingField.isNameTypeField()) {
                nameTypeField = mappingField;
                nameTypeFieldName = header;
                break;
            }
        }

        if (nameTypeFieldName == null) {
            // No name/type field is mapped, or the name/type field is ignored
            return null;
        }

        // A missing value becomes the text "null" and is passed on to the name/type mapping as
        // such.
        String nameTypeFieldValue = String.valueOf(recordFields.get(nameTypeFieldName));

        BatchNameTypeMapping nameTypeMapping = batchSearchJob.getNameTypeMapping();
        EntityType entityType = nameTypeMapping.getEntityTypeForValue(nameTypeFieldValue);

        return new SearchedEntityType(nameTypeFieldValue, entityType, nameTypeField);
    }

    /**
     * Linear scan by recordId that returns the first match, or null when none matches.
     */
    private static BatchSearchRecord getBatchSearchRecordByRecordId(List<BatchSearchRecord> batchSearchRecords, Long recordId) {
        BatchSearchRecord responseBatchSearchRecord  = null;

        for (BatchSearchRecord batchSearchRecord : batchSearchRecords) {
            if (batchSearchRecord.getRecordId().equals(recordId)) {
                responseBatchSearchRecord = batchSearchRecord;
                break;
            }
        }

        return responseBatchSearchRecord;
    }

    /**
     * Returns one page of overview records with the total count. Jobs without results give an
     * empty page with a total of 0.
     */
    public BatchSearchRecordsResponse getPagedBatchSearchRecords(Long batchSearchId, int offset, int count) throws IdentityException, IOException {
        List<BatchSearchRecord> records = getBatchSearchOverviewRecords(batchSearchId);
        BatchSearchRecordsResponse response = BatchSearchRecordsResponse.builder()
                .batchSearchId(batchSearchId)
                .build();

        if (!records.isEmpty()) {
            //make sure the size is valid
            response.setBatchSearchRecords(getSubList(records, count, offset));
            response.setTotal(records.size());
        } else {
            //should return empty list for this page
            response.setBatchSearchRecords(new ArrayList<>());
            response.setTotal(0);
        }

        return response;
    }

    /**
     * Joins stored records to stored results by recordId and copies match count, display count,
     * top result and top score onto each record. Records without a result, whether errored or
     * beyond the quota, are left out, as is everything when the job has no result document yet.
     */
    protected List<BatchSearchRecord> getBatchSearchOverviewRecords(Long batchSearchId) throws IdentityException, IOException {
        BatchSearchJob batchSearchJob = getBatchSearchJobById(batchSearchId);

        if(batchSearchJob.getBatchSearchResultDocumentId() == null) {
            return new ArrayList<>();
        }

        List<BatchSearchRecord> result = getBatchSearchRecordsForBatchSearch(batchSearchId);
        String data = repositoryService.getDynamicConfigResponseEntityConfigResponse(Long.parseLong(batchSearchJob.getBatchSearchResultDocumentId()));
        List<BatchSearchResult> batchSearchResults = OBJECT_MAPPER.readValue(data, new TypeReference<>() {});

        List<BatchSearchRecord> batchSearchOverviewRecords = new ArrayList<>();
        for (BatchSearchRecord record : result) {
            BatchSearchResult batchSearchResult = getBatchSearchResultByRecordId(batchSearchResults, record.getRecordId());

            if (batchSearchResult != null) {
                record.setMatchCount(batchSearchResult.getMatchCount());
                record.setDisplayCount(batchSearchResult.getDisplayCount());
                record.setTopResult(batchSearchResult.getTopResult());
                record.setTopScore(batchSearchResult.getTopScore());
                batchSearchOverviewRecords.add(record);
            }
        }
        return batchSearchOverviewRecords;
    }

    /**
     * Reads the job's stored record list back from its record document.
     */
    public List<BatchSearchRecord> getBatchSearchRecordsForBatchSearch(Long batchSearchId) throws IdentityException, IOException {
        BatchSearchJob batchSearchJob = getBatchSearchJobById(batchSearchId);
        String data = repositoryService.getDynamicConfigResponseEntityConfigResponse(Long.parseLong(batchSearchJob.getBatchSearchDocumentId()));
        BatchSearchRecordsResponse batchSearchRecordsResponse = OBJECT_MAPPER.readValue(data, BatchSearchRecordsResponse.class);
        return batchSearchRecordsResponse.getBatchSearchRecords();
    }

    /**
     * Picks count records starting at offset, shifting the window back so it never passes the end.
     * For example, with 50 records and count 20, offset 20 gives positions 20 to 39 and offset 40
     * gives 30 to 49. A list of 15 with count 20 is returned whole.
     */
    private static List<BatchSearchRecord> getSubList(List<BatchSearchRecord> fullList, int count, int offset) {
        //get the size of the full list
        int listSize = fullList.size();

        //skip the subset process if the list is empty or the size is not more than the count
        if (fullList.isEmpty() || listSize <= count) {
            return fullList;
        }

        //if the number of remaining records in the list is less count, then fetch the last `count` records
        if (listSize < offset + count) {//if end range is beyond the list index, then take rest of it from the last
            return fullList.subList(listSize - count, listSize);
        } else {//take the subset of `count` number of records from the full list based on the start and end offset
            return fullList.subList(offset, offset + count);
        }
    }

    /**
     * Deletes a non-permanent job and everything it owns: the source file if still present, the
     * record and result documents, the failure document on the index's server, and finally the job
     * row. Permanent jobs are refused before anything is removed.
     */
    public void deleteBatchSearchById(Long batchSearchId) throws IdentityException, IOException {
        if (!batchSearchJobRepository.existsById(batchSearchId)) {
            throw new MatchStudioEvaluationErrorException("Batch Search does not exist");
        }

        BatchSearchJobEntity batchSearchJobEntity = this.batchSearchJobRepository.findById(batchSearchId).orElseThrow(IdentityException::new);
        if (batchSearchJobEntity.isPermanent()) {
            throw new MatchStudioEvaluationErrorException("Batch Search is permanent and cannot be deleted");
        }

        // The index is loaded only for its server id, which deleting the failure document needs.
        Index index = repositoryService.getIndexById(batchSearchJobEntity.getIndexId());

        if (batchSearchJobEntity.getFilePath() != null) {
            Path filePath = Path.of(batchSearchJobEntity.getFilePath());
            // deleteIfExists does nothing when the file is already gone, which is the normal state
            // after creation removed it.
            Files.deleteIfExists(filePath);
        }

        if (!StringUtils.isEmpty(batchSearchJobEntity.getBatchSearchDocumentId())) {
            this.repositoryService.deleteDynamicConfigResponseEntityById(Long.parseLong(batchSearchJobEntity.getBatchSearchDocumentId()));
        }

        if (!StringUtils.isEmpty(batchSearchJobEntity.getBatchSearchResultDocumentId())) {
            this.repositoryService.deleteDynamicConfigResponseEntityById(Long.parseLong(batchSearchJobEntity.getBatchSearchResultDocumentId()));
        }
        if (!StringUtils.isEmpty(batchSearchJobEntity.getIngestRecordFailuresDocId())) {
            deleteDocumentForBatchSearch(batchSearchJobEntity.getIngestRecordFailuresDocId(), index.getServerId());
        }

        this.batchSearchJobRepository.deleteById(batchSearchId);
    }

    public void deleteAllBatchSearchForIndex(Long indexId) throws IOException, IdentityException {
        // Each batch search is deleted on its own, apart from the index deletion
        List<BatchSearchJob> batchSearchJobs = getAllBatchSearchJobsByIndexId(indexId);
        for (BatchSearchJob batchSearchJob : batchSearchJobs) {
            deleteBatchSearchById(batchSearchJob.getId());
        }
    }

    /**
     * Deletes every job run with this match configuration, one at a time. A permanent job throws
     * and stops the loop, leaving the rest in place.
     */
    public void deleteAllBatchSearchForMatchConfiguration(Long matchConfigurationId) throws IOException, IdentityException {
        List<BatchSearchJob> batchSearchJobs = getAllBatchSearchJobsForMatchConfiguration(matchConfigurationId);
        for (BatchSearchJob batchSearchJob : batchSearchJobs) {
            deleteBatchSearchById(batchSearchJob.getId());
        }
    }

    /**
     * Maps an entity to a DTO and turns its stored path text into a Path. Both branches return the
     * same object, with the path set only when stored.
     */
    private BatchSearchJob setFilePath(BatchSearchJobEntity batchSearchJobEntity) {
        BatchSearchJob batchSearchJob = modelMapper.map(batchSearchJobEntity, BatchSearchJob.class);

        if (null != batchSearchJobEntity.getFilePath()) {
            batchSearchJob.setFilePath(Paths.get(batchSearchJobEntity.getFilePath()));

            return batchSearchJob;
        }

        return batchSearchJob;
    }

    /**
     * Sanitize and stash the list of records in a dynamic config.
     * Mutate {@code BatchSearchJob} with the validated and sanitized {@code DynamicConfigResponse ID}.
     * @param batchSearchJob a {@code BatchSearchJob} object
     * @return the updated {@code BatchSearchJob}
     */
    protected BatchSearchJob persistBatchSearchDocument(BatchSearchJob batchSearchJob, Long serverId) throws IOException, IdentityException {
        // The type is guessed from the original file name's extension, not from the stored file
        // path.
        FileType fileType = AbstractParser.guessFileTypeFromExtension(batchSearchJob.getOriginalFileName());

        if (!DelimitedParser.DELIMITED_FILE_TYPES.contains(fileType)) {
            throw new IdentityDocumentTypeDetectionException("Unsupported file type. Batch search only supports TSV " +
                    "and CSV. Received: " + fileType);
        }

        // create a parser and get headers & records
        DelimitedParser fileParser = new DelimitedParser(() -> new FileInputStream(batchSearchJob.getFilePath().toFile()), fileType, null);
        // Maps each header name to its column position. It is used to check row widths and to
        // order each record's values.
        Map<String, Integer> headers = fileParser.getHeaderMap();

        // An empty header name would collide in the record maps, so the whole file is rejected.
        if (headers.containsKey("")) {
            log.error("Incorrect file format. Headers cannot be empty string.");
            throw new IdentityInvalidRequestException("Incorrect file format. Headers cannot be empty string.");
        }

        // totalRows counts every parsed row starting at 1. recordNumber starts at -1 and ends up
        // advancing only for kept rows, so kept rows get recordIds 0, 1, 2 and so on without gaps.
        long totalRows = 0;
        long recordNumber = -1;
        var batchSearchRecordList = new ArrayList<BatchSearchRecord>();
        List<IngestRecordFailure> ingestRecordFailures = new ArrayList<>();

        for (Map<String, Object> record: fileParser.getRecords().collect(Collectors.toList())) {
            totalRows++;
            recordNumber++;
            String errorType = null;
            String errorMessage = null;

            // A row with no data, or with a field count different from the header count, is
            // recorded as a failure under its 1-based file row number and skipped.
            if (AbstractParser.isRecordEmpty(record)) {
                errorType = "Empty Row";
                errorMessage = "The given row does not have any data and so was not processed.";
            } else if (headers.size() != record.size()) {
                errorType = "Malformed Row";
                errorMessage = "The row contained an incorrect number of fields. Expected " + headers.size()
                        + ", but received " + record.size() + ".";
            }
            if (errorMessage != null && errorType != null) {
                // skip this record and generate the error document
                IngestRecordFailure ingestRecordFailure = IngestRecordFailure.builder()
                        .actionType("Batch-Search-Persist")
                        .indexName("BATCH-SEARCH")
                        .message(errorType)
                        .errorMessage(errorMessage)
                        .records(record)
                        .rowNumber((int) totalRows)
                        .build();
                ingestRecordFailures.add(ingestRecordFailure);
                log.error("Error adding batch search row: " + ingestRecordFailure);
                // Undoes the increment made at the top of the loop, so a skipped row does not use
                // up a recordId.
                recordNumber--; // Manual index management, don't iterate for skipped recordNumbers
                continue;
            }

            if (batchSearchRecordList.isEmpty() && ingestRecordFailures.size() == totalRows) {
                //no valid record is present till now and error records = read records count
                log.error("Incorrect file used. Errors: " + ingestRecordFailures );
                throw new IdentityInvalidRequestException("Incorrect file format");
            }

            LinkedHashMap<String, Object> headerValueMap = createOrderedMap(headers, record);
            // For example, if file rows 1 to 5 have row 3 empty, the kept records get recordId 0,
            // 1, 2 and 3 with rowNumber 1, 2, 4 and 5.
            batchSearchRecordList.add(BatchSearchRecord.builder()
                    .recordId(recordNumber)
                    .fields(headerValueMap)
                    .rowNumber(totalRows)
                    .build());
        }

        BatchSearchRecordsResponse batchSearchRecordsResponse = BatchSearchRecordsResponse.builder()
                .batchSearchId(batchSearchJob.getId())
                .build();

        batchSearchRecordsResponse.setBatchSearchRecords(batchSearchRecordList);
        batchSearchRecordsResponse.setTotal(batchSearchRecordList.size());

        // The whole record list is serialized into a single JSON text and stored under a unique
        // "batch-search-file" type profile.
        String fileContent = OBJECT_MAPPER.writeValueAsString(batchSearchRecordsResponse);

        DynamicConfigResponseEntity dynamicConfigResponseEntity = DynamicConfigResponseEntity.builder()
                .typeProfile("batch-search-file" + UUID.randomUUID())
                .configResponse(fileContent)
                .build();

        Long id = repositoryService.saveDynamicConfigForClassification(dynamicConfigResponseEntity);

        // recordNumber still being -1 means no row passed validation, so the job is rejected.
        if (recordNumber == -1) {
            throw new IdentityException("No records for batch processing");
        }

        String batchSearchJobId = String.valueOf(id);
        batchSearchJob.setBatchSearchDocumentId(batchSearchJobId);
        // Ingested rows and total records both equal the kept count, while totalRows also includes
        // skipped rows. For example, 5 rows with 1 empty gives recordNumber 3, so 4 ingested and
        // totalRows 5.
        batchSearchJob.setIngestedRows((int) recordNumber + 1);
        batchSearchJob.setTotalRecords((int) recordNumber + 1);
        batchSearchJob.setTotalRows((int) totalRows);

        // A failure document is indexed only when at least one row was skipped; its id is what
        // performBatchSearch later appends to.
        if (!ingestRecordFailures.isEmpty()) {
            // add the error documents
            Document errorDocument = Document.builder().filename(batchSearchJob.getOriginalFileName())
                    .serverId(serverId)
                    .documentText(OBJECT_MAPPER.writeValueAsString(ingestRecordFailures))
                    .isStructured(true)
                    .ingestJobId(batchSearchJob.getBatchSearchJobId())
                    .documentTypeName("BATCH-INGEST-FAIL")
                    .build();

            String ingestErrorDocId = this.documentService.indexDocument(errorDocument);
            batchSearchJob.setIngestRecordFailuresDocId(ingestErrorDocId);
        }

        return batchSearchJob;
    }

    private static String cleanTextContent(String text) {
        // Removes control characters other than line breaks and tabs
        text = NON_PRINTABLE_CHARS_REGEX.matcher(text).replaceAll("");

        // Removes all remaining Unicode control, format and unassigned characters
        text = CONTROL_CHARS_REGEX.matcher(text).replaceAll("");

        // Removes quotes
        text = text.replace("\"", "");
        text = text.replace("'", "");
        // For example, a header read as ` "First Name" ` becomes `First Name` once quotes and
        // surrounding whitespace are gone.
        return text.trim();
    }

    /**
     * Builds a record map in header-map order, keyed by the cleaned header name. Values are looked
     * up by the raw header, and empty values are stored as the empty string.
     */
    private LinkedHashMap<String, Object> createOrderedMap(@NonNull final Map<String, Integer> headers, final Map<String, Object> recordValues) {
        // The Map returned by record.toMap is not guaranteed to be ordered by input order.
        LinkedHashMap<String, Object> orderedRecordValueMap = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> header : headers.entrySet()) {
            orderedRecordValueMap.put(
                    cleanTextContent(header.getKey()),
                    StringUtils.isEmpty(recordValues.get(header.getKey()).toString()) ? ""
                            : recordValues.get(header.getKey())
            );
        }
        return orderedRecordValueMap;
    }

    /**
     * Reads a failure document from the index's server and parses its JSON list. An empty document
     * text gives an empty list.
     */
    public List<IngestRecordFailure> getErrorDocumentForBatchSearch(String documentId, Long indexId) throws IOException, IdentityException {
        Index index = repositoryService.getIndexById(indexId);

        Document document = documentService.getDocumentById(documentId, index.getServerId());
        List<IngestRecordFailure> failureList = new ArrayList<>();

        if (!StringUtils.isEmpty(document.getDocumentText())) {
            failureList = OBJECT_MAPPER.readValue(document.getDocumentText(),
                    new TypeReference<List<IngestRecordFailure>>() {});
        }

        return failureList;
    }

    /**
     * Parses the job's stored result list. The job must already have a result document id, since
     * that id is parsed as a number.
     */
    public List<BatchSearchResult> getBatchSearchResults(BatchSearchJob batchSearchJob) throws IdentityException, IOException {
        String data = repositoryService.getDynamicConfigResponseEntityConfigResponse(Long.parseLong(batchSearchJob.getBatchSearchResultDocumentId()));
        return OBJECT_MAPPER.readValue(data, new TypeReference<>() {});
    }

    /**
     * Builds one export row: a copy of the input values, then the result number, then the
     * displayed fields of the matched index document, then its score. Copying keeps the shared
     * input list unchanged across result rows.
     */
    private List<String> getExportRowValues(List<String> inputValues, Map.Entry<String, Float> docAndScore, int i, Index index) throws IOException {
        List<String> input = new ArrayList<>(inputValues);
        input.add(Integer.toString(i));
        Map<String, Object> resultFromEs = getRecordsFromIndex(docAndScore.getKey(), index);
        List<String> output = getOutputValuesFromResults(resultFromEs, index.getFieldMappings());
        output.add(String.valueOf(docAndScore.getValue()));
        List<String> response = new ArrayList<>(input);
        response.addAll(output);
        return response;
    }

    /**
     * Writes one CSV row per matched document for each record, in the column layout built by
     * generateExportHeaders. Records with no result or no matches produce no rows, and the header
     * line is prepended at the end.
     */
    public byte[] createCsvContent(BatchSearchJob batchSearchJob,
                                   Index index,
                                   List<BatchSearchRecord> batchSearchRecords,
                                   List<BatchSearchResult> batchSearchResults) throws IOException {
        List<String> headers = generateExportHeaders(batchSearchJob.getDetectedHeader(),
                batchSearchJob.getMappings(), index.getFieldMappings());
        StringBuilder csvFileContent = new StringBuilder();

        for (BatchSearchRecord batchSearchRecord : batchSearchRecords) {
            List<String> inputValues = getInputRecordData(batchSearchJob.getDetectedHeader(),
                    batchSearchRecord.getFields(), batchSearchJob.getMappings(), index.getFieldMappings());

            var batchSearchResult = getBatchSearchResultByRecordId(batchSearchResults, batchSearchRecord.getRecordId());

            if(batchSearchResult == null || batchSearchResult.getIndexDocAndScores() == null ||
                    batchSearchResult.getIndexDocAndScores().isEmpty()) {
                continue;
            }

            // The result count is appended once per record, before the per-result loop, so every
            // row of that record repeats it.
            inputValues.add(Integer.toString(batchSearchResult.getIndexDocAndScores().size()));

            int i = 1;
            for (Map.Entry<String, Float> docAndScore : batchSearchResult.getIndexDocAndScores().entrySet()) {
                List<String> response = getExportRowValues(inputValues, docAndScore, i, index);
                csvFileContent.append(generateCsvFileLine(response));

                i++;
                response.clear();
            }
        }

        String csvFileHeader = generateCsvFileLine(headers);
        // getBytes() uses the platform default charset.
        return (csvFileHeader + csvFileContent).getBytes();
    }

    /**
     * Same layout as the CSV export, written to a sheet with headers in row 0 and data from row 1.
     * Null values become empty cells.
     */
    public byte[] createXlsxContent(BatchSearchJob batchSearchJob, Index index,
                                    List<BatchSearchRecord> batchSearchRecords,
                                    List<BatchSearchResult> batchSearchResults) throws IOException {
        List<String> headerNames = generateExportHeaders(batchSearchJob.getDetectedHeader(),
                batchSearchJob.getMappings(), index.getFieldMappings());

        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Batch Search Overview");
            Row headerRow = sheet.createRow(0);

            for (int i = 0; i < headerNames.size(); i++) {
                headerRow.createCell(i).setCellValue(headerNames.get(i));
            }

            Row row;
            int rowIndex = 1;
            for (BatchSearchRecord batchSearchRecord : batchSearchRecords) {
                List<String> inputValues = getInputRecordData(batchSearchJob.getDetectedHeader(),
                        batchSearchRecord.getFields(), batchSearchJob.getMappings(), index.getFieldMappings());

                var batchSearchResult = getBatchSearchResultByRecordId(batchSearchResults, batchSearchRecord.getRecordId());

                if(batchSearchResult == null || batchSearchResult.getIndexDocAndScores() == null ||
                        batchSearchResult.getIndexDocAndScores().isEmpty()) {
                    continue;
                }
                inputValues.add(Integer.toString(batchSearchResult.getIndexDocAndScores().size()));

                int j = 1;
                for (Map.Entry<String, Float> docAndScore : batchSearchResult.getIndexDocAndScores().entrySet()) {
                    List<String> response = getExportRowValues(inputValues, docAndScore, j, index);

                    row = sheet.createRow(rowIndex++);
                    for (int k = 0; k < response.size(); k++) {
                        row.createCell(k).setCellValue(response.get(k) != null ? response.get(k) : "");
                    }
                    j++;
                    response.clear();
                }
            }

            // The workbook is written to memory and returned as bytes, and closing the workbook is
            // left to the outer try-with-resources.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                workbook.write(bos);
                return bos.toByteArray();
            }
        } catch (IOException e) {
            log.error("Error creating XLSX file", e);
            throw e;
        }
    }

    /**
     * Picks the displayed, imported fields in searchPosition order, using the same filter and sort
     * as the result headers so that the values line up with their columns.
     */
    private List<String> getOutputValuesFromResults(Map<String, Object> resultFromEs, List<IndexRMSMappingField> fieldMappings) {
        return fieldMappings.stream()
                .filter(fm -> fm.getEsDataFieldType() != ElasticsearchDataTypesEnum.DO_NOT_IMPORT && fm.isDisplayOnResult())
                .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
                .map(fm -> BatchSearchService.getEsResultToAdd(resultFromEs.get(fm.getFieldHeader()), fm.getEsDataFieldType()))
                .collect(Collectors.toList());

    }

    /**
     * Renders a stored index field as text. Name and date values are maps holding a "data" entry,
     * or lists of such maps; address maps are rebuilt into an address spec and formatted; list
     * values are joined with commas. For example, [{data: "Ann"}, {data: "Anne"}] gives
     * "Ann,Anne", and a missing value yields null.
     */
    private static String getEsResultToAdd(Object value, ElasticsearchDataTypesEnum esDataFieldType) {
        String response = "";
        switch (esDataFieldType) {
            case RNI_NAME:
            case RNI_DATE:
                if (value instanceof Map) {
                    response = ((Map<String, Object>) (value)).get("data").toString();
                } else if(value instanceof List<?> list) {
                    response =  list.stream()
                            .map(map -> (((Map<String, Object>) map).get("data").toString()))
                            .collect(Collectors.joining(","));
                } else {
                    response = (String) value;
                }
                break;

            case RNI_ADDRESS:
                if (value instanceof Map) {
                    AddressSpecBuilder addressSpecBuilder = AddressUtils.getAddressSpecBuilder((Map<String, Object>) value);
                    response = AddressUtils.convertAddressToString(addressSpecBuilder.build());
                } else if(value instanceof List<?> list) {
                    response = list.stream()
                            .map(map -> {
                                AddressSpecBuilder addressSpecBuilder =
                                        AddressUtils.getAddressSpecBuilder((Map<String, Object>) map);
                                return AddressUtils.convertAddressToString(addressSpecBuilder.build());
                            })
                            .collect(Collectors.joining(","));
                } else {
                    response = (String) value;
                }
                break;

            default:
                if (value instanceof List) {
                    response = String.join(",", (List<String>) value);
                } else {
                    response = (String) value;
                }
        }
        return response;
    }

    /**
     * Returns a record's input values for the mapped columns, ordered by the index fields'
     * searchPosition to match the "Input" headers. Each value is found by way of the reverse map
     * from field id to header. Two headers mapped to the same field id make toMap throw
     * IllegalStateException.
     */
    private static List<String> getInputRecordData(List<String> detectedHeaders, Map<String, Object> fields,
                                                   Map<String, Long> mappings, List<IndexRMSMappingField> fieldMappings) {
        Map<Long, String> fieldIdToHeader = mappings.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        return detectedHeaders.stream()
                .map(header -> {
                    Long fieldId = mappings.get(header);
                    for (IndexRMSMappingField field : fieldMappings) {
                        if (field.getId().equals(fieldId)) {
                            return field;
                        }
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
                .map(fieldMapping -> {
                    String inputValue = fields.get(fieldIdToHeader.get(fieldMapping.getId())).toString();
                    return inputValue != null ? inputValue : "";
                })
                .collect(Collectors.toList());
    }

    /**
     * Linear scan by recordId that returns the first match, or null when none matches.
     */
    private static BatchSearchResult getBatchSearchResultByRecordId(List<BatchSearchResult> batchSearchResults, Long recordId) {
        BatchSearchResult batchSearchResult = null;

        for (BatchSearchResult result: batchSearchResults) {
            if (result.getRecordId().equals(recordId)) {
                batchSearchResult = result;
                break;
            }
        }

        return batchSearchResult;
    }

    /**
     * Column layout: "Input" plus display name for each mapped column in searchPosition order,
     * then "Result count" and "Result number", then "Result" plus display name for each displayed
     * field, then "Score". For example, inputs Name and DOB with result field Name give Input
     * Name, Input DOB, Result count, Result number, Result Name, Score.
     */
    private static List<String> generateExportHeaders(List<String> detectedHeader, Map<String, Long> mappings, List<IndexRMSMappingField> fieldMappings) {

        List<String> inputHeaders = detectedHeader.stream()
                .map(header -> {
                    Long fieldId = mappings.get(header);
                    for (IndexRMSMappingField field : fieldMappings) {
                        if (field.getId().equals(fieldId)) {
                            return field;
                        }
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
                .map(fieldMapping -> "Input " + fieldMapping.getDisplayName())
                .collect(Collectors.toList());

        List<String> responseHeaders = fieldMappings.stream()
                .filter(fm -> fm.getEsDataFieldType() != ElasticsearchDataTypesEnum.DO_NOT_IMPORT && fm.isDisplayOnResult())
                .sorted(Comparator.comparing(IndexRMSMappingField::getSearchPosition))
                .map(fm -> "Result " + fm.getDisplayName())
                .collect(Collectors.toList());

        inputHeaders.add("Result count");
        inputHeaders.add("Result number");
        responseHeaders.add("Score");
        inputHeaders.addAll(responseHeaders);
        return inputHeaders;
    }

    /**
     * Fetches one document's source from the index's Elasticsearch index, returning an empty map
     * when there is no source.
     */
    public Map<String, Object> getRecordsFromIndex(String docId, Index index) throws IOException {
        Server server = repositoryService.findServerById(index.getServerId());
        GetDocumentAction response = GetDocumentAction.submit(dataClientService, server, index.getElasticIndexName(), docId);

        return response.getSource() != null ? (response.getSource()) : new HashMap<>();
    }

    /**
     * Counts the jobs stored for a match configuration.
     */
    public Long getCountOfBatchSearchByMatchConfigurationId(Long matchConfigId) {
        return batchSearchJobRepository.countByMatchConfigurationId(matchConfigId);
    }

    /**
     * Returns null while the configuration lock is enabled. Otherwise it parses the stored
     * "batch_search_job_id_for_tour" response as a job id.
     */
    public Long getJobIdForTour(){
        if(this.matchStudioGlobalConfiguration.getConfigurationLockStatus().isEnabled()) return null;

        String result = repositoryService.getDynamicConfigResponseByTypeProfile("batch_search_job_id_for_tour");
        return Long.parseLong(result);
    }

    /**
     * Delegates to the repository service, which throws IdentityIngestException as declared.
     */
    public Index getIndexById(final Long indexId) throws IdentityIngestException {
        return repositoryService.getIndexById(indexId);
    }
}
