/*
 * Turns uploaded files into ingest job items and runs them. Each file is written to a temp file
 * under the ingest directory, with Tika text extraction when the parser hints ask for it, then
 * saved as an item in WAIT status. prepareIngestJob moves the items to QUEUED, and startIngestJob
 * hands them to IngestService as one IngestJob. Items are copied field by field between the
 * IngestJobItem bean and IngestJobItemEntity; a non-empty list of record failures is stored as a
 * separate JSON document through DocumentService and referenced from the entity by its id. Reads
 * load that document again, and the delete methods remove it through BatchSearchService before
 * deleting rows. Immediate ingests poll their item until it leaves QUEUED or the time limit
 * passes, and helpers group items into per-job response beans and purge old temp files.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.common.beans.IngestJob;
import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyIngestJobItemRB;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyIngestJobRB;
import com.nordeno.identity.common.beans.rest.IngestJobItemRB;
import com.nordeno.identity.common.beans.rest.IngestJobRB;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityDocumentTypeNotFoundException;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.common.exceptions.IndexCreationException;
import com.nordeno.identity.common.exceptions.IndexFileFormatMismatchException;
import com.nordeno.identity.common.exceptions.IngestJobItemNotFoundException;
import com.nordeno.identity.common.model.Document;
import com.nordeno.identity.common.model.GuessedDocumentType;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexRMSMappingField;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.model.ParserHint;
import com.nordeno.identity.common.parsers.AbstractParser;
import com.nordeno.identity.common.typeguesser.DocumentTypeGuesser;
import com.nordeno.identity.common.typeguesser.TikaGuessHandler;
import com.nordeno.identity.common.util.FileUtils;
import com.nordeno.identity.data.entities.IngestJobItemEntity;
import com.nordeno.identity.data.repositories.IngestJobItemRepository;
import com.nordeno.identity.data.services.RepositoryService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.WriteOutContentHandler;
import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

/**
 * IngestJobService Implementation for managing IngestJobs.
 *
 */
@Slf4j
@Service
@Transactional
public class IngestJobService {

    /** Constants */
    public static final String ISSUE_DELETING_ERRORS = "Issue deleting the errors.";
    /**
     * Pause between status reads while an immediate ingest is being polled.
     */
    private static final int IMMEDIATE_INGESTJOB_CHECKS_WAIT_MILLIS = 500;
    /**
     * Upper bound for the immediate poll, read as seconds by the Future.get call in
     * ingestDocument; when it expires the caller gets the QUEUED snapshot instead of a final
     * state.
     */
    private static final int IMMEDIATE_INGESTJOB_CHECKS_TIMEOUT = 10;
    /**
     * Temp-file prefix used when the upload reports a null or empty original filename.
     */
    private static final String DEFAULT_INGEST_FILE_PREFIX = "idr-ingest";
    /**
     * Age in days after which cleanTemp removes files; being a long, it makes the milliseconds
     * product in cleanTemp use long arithmetic.
     */
    private static final long TEMP_FOLDER_CLEAN_PERIOD = 7;
    /**
     * Jackson mapper that writes the record-failure list to a document's text and reads it back.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * While this is empty, getTikaDocTypeGuesser builds a new Tika-based guesser with an empty
     * list.
     */
    private static Optional<DocumentTypeGuesser<TikaGuessHandler>> tikaDocumentTypeGuesser = Optional.empty();

    /** ModelMapper used to configure mapping between IngestJobEntity and IngestJob. */
    @Getter
    private ModelMapper modelMapper;

    /**
     * Injected mapper; only its skip-null and collections-merge settings are read, to configure
     * this service's own mapper.
     */
    private final ModelMapper sharedModelMapper;

    /**
     * Store for ingest job item rows; lookups, counts, saves and deletes of items in this service
     * all go through it.
     */
    private IngestJobItemRepository ingestJobItemRepository;

    /** Services */
    private RepositoryService repositoryService;
    /**
     * Runs queued items; startIngestJob returns its future, and the callers in this service do not
     * wait on it.
     */
    private IngestService ingestService;

    /**
     * Directory for uploaded temp files, /tmp/ingest by default; an empty value sends new temp
     * files to the system temp directory instead.
     */
    @Value("${app.ingest.directory:/tmp/ingest}")
    private String ingestDir;

    /**
     * Indexes and fetches the JSON document that holds an item's record failures.
     */
    private DocumentService documentService;
    /**
     * Deletes an item's failure document by document id and server id when items are removed.
     */
    private BatchSearchService batchSearchService;

    /**
     * Constructor injection of all collaborators; modelMapper is not set here and stays null until
     * configureModelMapper runs after construction.
     */
    @Autowired
    public IngestJobService(ModelMapper sharedModelMapper,
                            IngestJobItemRepository ingestJobItemRepository,
                            RepositoryService repositoryService,
                            DocumentService documentService,
                            BatchSearchService batchSearchService,
                            IngestService ingestService) {
        this.sharedModelMapper = sharedModelMapper;
        this.ingestJobItemRepository = ingestJobItemRepository;
        this.repositoryService = repositoryService;
        this.documentService = documentService;
        this.batchSearchService = batchSearchService;
        this.ingestService = ingestService;
    }

    /**
     * Configure ModelMapper to handle cases where a property name is not exactly the same.
     */
    @PostConstruct
    public void configureModelMapper() {
        // A separate mapper is built rather than changing the shared bean, so the Path converters
        // added below stay local to this service.
        modelMapper = new ModelMapper();
        // The two settings are copied from the shared mapper so both treat null sources and
        // collection merging alike.
        modelMapper.getConfiguration()
                .setSkipNullEnabled(sharedModelMapper.getConfiguration().isSkipNullEnabled())
                .setCollectionsMergeEnabled(sharedModelMapper.getConfiguration().isCollectionsMergeEnabled());
        /**
         * Converters used to write {@link Path} to the database as String.
         */
        Converter<String, Path> stringToPathConverter = context -> null == context.getSource() ?
                null : Paths.get(context.getSource());
        // Null maps to null in both directions instead of failing in Paths.get or toString.
        Converter<Path, String> pathStringConverter = context -> null == context.getSource() ?
                null : context.getSource().toString();
        // Bean to entity: the Path property is written to the String filePath property, as both
        // names and types differ.
        modelMapper.addMappings(new PropertyMap<IngestJobItem, IngestJobItemEntity>() {
            protected void configure() {
                using(pathStringConverter).map(source.getPath(), destination.getFilePath());
            }
        });
        // Entity to bean: the stored String is turned back into a Path.
        modelMapper.addMappings(new PropertyMap<IngestJobItemEntity, IngestJobItem>() {
            protected void configure() {
                using(stringToPathConverter).map(source.getFilePath(), destination.getPath());
            }
        });
    }

    /**
     * Create ingest job item with status WAIT and save it.
     *
     * @param ingestJobItem - {@link IngestJobItem} to be created
     * @return newly created {@link IngestJobItem}
     */
    public IngestJobItem createIngestJobItem(IngestJobItem ingestJobItem) {
        // Any status set by the caller is overwritten, so each new item starts in WAIT, the only
        // status prepareIngestJob selects.
        ingestJobItem.setStatus(IngestStatusEnum.WAIT);
        return saveIngestJobItem(ingestJobItem);
    }

    /**
     * Get an ingestJob by identifier.
     *
     * @param ingestJobItemId ID of the job being retrieved
     * @return IngestJob retrieved from the database
     */
    public IngestJobItem getIngestJobItemById(Long ingestJobItemId) throws IdentityException {
        // A missing id throws a plain IdentityException here, unlike findIngestJobItem.
        IngestJobItemEntity ingestJobItemEntity = ingestJobItemRepository.findById(ingestJobItemId)
                .orElseThrow(IdentityException::new);

        return getIngestJobFromIngestJobEntity(ingestJobItemEntity);
    }

    /**
     * Save a new or updated ingestJobEntity.
     *
     * @param ingestJobItem - the {@link IngestJobItem} to be saved
     * @return newly saved {@link IngestJobItem}
     */
    public IngestJobItem saveIngestJobItem(IngestJobItem ingestJobItem) {
        // Only evaluate items are checked: if the same server already has an evaluate item with
        // this file name, the save is refused before anything is written. Example: a second
        // evaluate upload of results.csv to server 3 throws while the first item still exists.
        if (ingestJobItem.isEvaluate() &&
                ingestJobItemRepository.countByServerIdAndFileNameAndIsEvaluate(ingestJobItem.getServerId(),
                        ingestJobItem.getFileName(), true) > 0) {
            throw new IdentityInvalidRequestException(
                    "Duplicate file names on the same server are not supported. " +
                            "Rename the file or choose a new one and try again.");
        }

        // The conversion may index a new failure document as a side effect when the item carries
        // record failures.
        IngestJobItemEntity entityToSave = getIngestJobFromIngestJob(ingestJobItem);
        if (null != ingestJobItem.getPath()) {
            entityToSave.setFilePath(ingestJobItem.getPath().toString());
        }

        // Spring Data's save inserts a row for a new entity and updates the row with the same id
        // otherwise.
        IngestJobItemEntity entity = ingestJobItemRepository.save(entityToSave);

        // Only the generated id is copied back onto the caller's bean, which is what is returned.
        ingestJobItem.setId(entity.getId());

        return ingestJobItem;
    }

    /**
     *
     * @param jobId the jobId associated with the items to be processed.
     * @return List of IngestJobItem's for the job.
     */
    public List<IngestJobItem> prepareIngestJob(String jobId) {
        // Only WAIT items of this job are picked up, so items already queued or finished are not
        // run again.
        List<IngestJobItem> jobItems = new ArrayList<>();
        ingestJobItemRepository.findAllByJobIdAndStatus(jobId,
                IngestStatusEnum.WAIT).forEach(jobItemEntity -> {
            IngestJobItem item = null;
            try {
                // Status is set to QUEUED before mapping, so the returned bean carries QUEUED and
                // the saved row shows the item as taken.
                jobItemEntity.setStatus(IngestStatusEnum.QUEUED);

                item = getIngestJobFromIngestJobEntity(jobItemEntity);
                ingestJobItemRepository.save(jobItemEntity);
                if (null != jobItemEntity.getFilePath()) {
                    item.setPath(Paths.get(jobItemEntity.getFilePath()));
                }
                jobItems.add(item);
            } catch (RuntimeException ex) {
                // A failure before the bean exists, during mapping, cannot be marked on the item
                // and is rethrown, which ends the loop for the remaining items.
                if (null == item) {
                    throw ex;
                }
                // An item whose save or path step failed is marked FAILED in the repository
                // and is left out of the returned list.
                log.error("Failed to queue ingest job item", ex);
                item.setStatus(IngestStatusEnum.FAILED);
                jobItemEntity.setStatus(IngestStatusEnum.FAILED);
                ingestJobItemRepository.save(jobItemEntity);
            }
        });

        // Holds only the items queued without error; an empty list makes startIngestJob return at
        // once.
        return jobItems;
    }

    /**
     * Start processing the given job items.
     *
     * @param jobId the jobId associated with the items to be processed.
     * @param jobItems the job items to be processed.
     */
    public CompletableFuture<List<IngestJobItem>> startIngestJob(String jobId, List<IngestJobItem> jobItems) {
        // With nothing to run, IngestService is not called and an already completed future with an
        // empty list is returned.
        if (jobItems.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // All given items are wrapped in one IngestJob under the shared job id.
        IngestJob ingestJob = IngestJob.builder()
                .id(jobId)
                .ingestJobItems(jobItems)
                .build();
        return ingestService.processIngestJob(ingestJob);
    }

    /**
     *
     * @return List of IngestJobItems from the db.
     */
    public List<IngestJobItem> findAllIngestJobItems(boolean isEvaluate) {
        List<IngestJobItem> ingestJobList = new ArrayList<>();
        // Evaluate and non-evaluate items are kept apart; each call returns one of the two groups
        // across all projects, and each item with a failure document costs one document fetch.
        if (isEvaluate) {
            ingestJobItemRepository.findAllByIsEvaluateIsTrue().forEach(doc ->
                    ingestJobList.add(getIngestJobFromIngestJobEntity(doc)));
        } else {
            ingestJobItemRepository.findAllByIsEvaluateIsFalse().forEach(doc ->
                    ingestJobList.add(getIngestJobFromIngestJobEntity(doc)));
        }

        return ingestJobList;
    }

    /**
     *
     * @param projectId id of the project to find IngestJobItems for
     * @param isEvaluate flag for whether to return just evaluate job items, or non-evaluate job items
     * @return list of {@link IngestJobItem}s found in the project
     */
    public List<IngestJobItem> findAllIngestJobItemsForProject(Long projectId, boolean isEvaluate) {
        // toList() gives an unmodifiable list, so callers cannot add to the result.
        return ingestJobItemRepository.findAllByProjectIdAndIsEvaluate(projectId, isEvaluate).stream()
                .map(this::getIngestJobFromIngestJobEntity)
                .toList();
    }

    /**
     * Delete IngestJobItems associated with the Server.
     *
     * @param serverId id of the server for which to delete the ingest job items.
     */
    @Transactional
    public void deleteAllIngestJobItemsForServer(Long serverId) {
        // Entities are loaded first because their failure-document ids cannot be read once the
        // rows are deleted.
        List<IngestJobItemEntity> ingestJobItemEntities = ingestJobItemRepository.findAllByServerId(serverId);
        deleteSearchFailureDocuments(ingestJobItemEntities);

        // Rows are deleted even when some failure documents could not be removed, since those
        // errors are only logged.
        ingestJobItemRepository.deleteAllByServerId(serverId);
    }

    /**
     * Delete IngestJobItems associated with the Project.
     *
     * @param projectId id for the project for which to delete the ingest job items.
     */
    @Transactional
    public void deleteAllIngestJobItemsForProject(Long projectId) {
        // Same order as the server variant: failure documents first, then all rows of the project
        // in one call.
        List<IngestJobItemEntity> ingestJobItemEntities = ingestJobItemRepository.findAllByProjectId(projectId);
        deleteSearchFailureDocuments(ingestJobItemEntities);

        ingestJobItemRepository.deleteAllByProjectId(projectId);
    }

    /**
     * Delete ingest failure documents.
     * @param ingestJobItemEntities job items whose ingest failure documents are to be deleted.
     */
    private void deleteSearchFailureDocuments(List<IngestJobItemEntity> ingestJobItemEntities) {
        // Each item is handled on its own; an IOException for one is logged and the loop moves on.
        for (IngestJobItemEntity ingestJobItemEntity : ingestJobItemEntities) {
            try {
                // Items whose failure-document id is null or empty have nothing to delete and are
                // skipped.
                if (!StringUtils.isEmpty(ingestJobItemEntity.getIngestRecordFailuresDocId())) {
                    batchSearchService.deleteDocumentForBatchSearch(
                            ingestJobItemEntity.getIngestRecordFailuresDocId(), ingestJobItemEntity.getServerId());
                }
            } catch (IOException e) {
                log.error(ISSUE_DELETING_ERRORS, e);
            }
        }
    }

    /**
     * Returns every item tied to the index, each converted separately, including failure lists
     * read from their documents.
     */
    public List<IngestJobItem> findAllIngestJobItemsByIndexId(Long indexId) {
        List<IngestJobItem> ingestJobItems = new ArrayList<>();
        ingestJobItemRepository.findAllByIndexId(indexId).forEach(doc ->
                ingestJobItems.add(getIngestJobFromIngestJobEntity(doc)));
        return ingestJobItems;
    }

    /**
     * A missing id raises IngestJobItemNotFoundException, which must be unchecked since the method
     * declares no exceptions.
     */
    public IngestJobItem findIngestJobItem(long jobItemId) {
        IngestJobItemEntity ingestJobItemEntity = ingestJobItemRepository.findById(jobItemId).
                orElseThrow(IngestJobItemNotFoundException::new);

        return getIngestJobFromIngestJobEntity(ingestJobItemEntity);
    }

    /**
     * Collects all items with the job id regardless of status or evaluate flag; an unknown id
     * gives an empty list.
     */
    public List<IngestJobItem> findIngestJobsById(String jobId) {
        List<IngestJobItem> ingestJobItems = new ArrayList<>();

        List<IngestJobItemEntity> ingestJobItemEntities = ingestJobItemRepository.findAllByJobId(jobId);
        ingestJobItemEntities.forEach(ingestJobItemEntity ->
                ingestJobItems.add(getIngestJobFromIngestJobEntity(ingestJobItemEntity)));

        return ingestJobItems;
    }

    /**
     * Converts an ingest job entity to an ingest job.
     *
     * @param ingestJobItemEntity {@link IngestJobItemEntity} - the entity to be converted
     * @return Ingest Job
     */
    private IngestJobItem getIngestJobFromIngestJobEntity(IngestJobItemEntity ingestJobItemEntity)  {

        // Scalar fields are copied by name; path and failures need extra work below and are set
        // after build.
        IngestJobItem ingestJobItem = IngestJobItem.builder()
            .id(ingestJobItemEntity.getId())
            .ingestDate(ingestJobItemEntity.getIngestDate())
            .completedDate(ingestJobItemEntity.getCompletedDate())
            .status(ingestJobItemEntity.getStatus())
            .numEntities(ingestJobItemEntity.getNumEntities())
            .numLinked(ingestJobItemEntity.getNumLinked())
            .numNew(ingestJobItemEntity.getNumNew())
            .numDuplicate(ingestJobItemEntity.getNumDuplicate())
            .parserHint(ingestJobItemEntity.getParserHint())
            .docType(ingestJobItemEntity.getDocType())
            .docId(ingestJobItemEntity.getDocId())
            .detectedHeader(ingestJobItemEntity.getDetectedHeader())
            .fileName(ingestJobItemEntity.getFileName())
            .jobId(ingestJobItemEntity.getJobId())
            .indexId(ingestJobItemEntity.getIndexId())
            .serverId(ingestJobItemEntity.getServerId())
            .projectId(ingestJobItemEntity.getProjectId())
            .totalRows(ingestJobItemEntity.getTotalRows())
            .content(ingestJobItemEntity.getContent())
            .isImmediate(ingestJobItemEntity.isImmediate())
            .isReadOnly(ingestJobItemEntity.isReadOnly())
            .shouldBeDeleted(ingestJobItemEntity.isShouldBeDeleted())
            .isAuthoritative(ingestJobItemEntity.isAuthoritative())
            .isEvaluate(ingestJobItemEntity.isEvaluate())
            .isIndex(ingestJobItemEntity.isIndex())
            .recordsProcessed(ingestJobItemEntity.getRecordsProcessed())
            .totalRecords(ingestJobItemEntity.getTotalRecords())
            .isScheduledRun(ingestJobItemEntity.isScheduledRun())
            .build();
        // A null or empty file path leaves the bean's path unset rather than producing an empty
        // Path.
        if (!StringUtils.isEmpty(ingestJobItemEntity.getFilePath())) {
            ingestJobItem.setPath(Paths.get(ingestJobItemEntity.getFilePath()));
        }

        // Failures live outside the row as a JSON array in a document; only a non-empty id
        // triggers a fetch.
        if (!StringUtils.isEmpty(ingestJobItemEntity.getIngestRecordFailuresDocId())) {
            List<IngestRecordFailure> ingestRecordFailures = new ArrayList<>();
            try {
                // The server id just copied from the entity selects where the document is looked
                // up.
                Document document = documentService.getDocumentById(ingestJobItemEntity.getIngestRecordFailuresDocId(),
                        ingestJobItem.getServerId());
                // The text is parsed back into the list written by getIngestJobFromIngestJob; the
                // TypeReference keeps the element type through generic erasure.
                ingestRecordFailures = OBJECT_MAPPER.readValue(
                        document.getDocumentText(), new TypeReference<List<IngestRecordFailure>>() { });
                ingestJobItem.setIngestRecordFailures(ingestRecordFailures);
            } catch (IOException exception) {
                // On a read or parse error the item is still returned, with an empty failure list
                // rather than none.
                log.error("Exception retrieving job", exception);
                ingestJobItem.setIngestRecordFailures(ingestRecordFailures);
            }
        }
        return ingestJobItem;
    }

    /**
     * Mirror of the entity-to-bean copy; a field added to one side needs adding to both conversion
     * methods.
     */
    private IngestJobItemEntity getIngestJobFromIngestJob(IngestJobItem ingestJobItem) {
        IngestJobItemEntity ingestJobItemEntity = IngestJobItemEntity.builder()
                .id(ingestJobItem.getId())
                .ingestDate(ingestJobItem.getIngestDate())
                .completedDate(ingestJobItem.getCompletedDate())
                .status(ingestJobItem.getStatus())
                .numEntities(ingestJobItem.getNumEntities())
                .numLinked(ingestJobItem.getNumLinked())
                .numNew(ingestJobItem.getNumNew())
                .numDuplicate(ingestJobItem.getNumDuplicate())
                .parserHint(ingestJobItem.getParserHint())
                .docType(ingestJobItem.getDocType())
                .docId(ingestJobItem.getDocId())
                .detectedHeader(ingestJobItem.getDetectedHeader())
                .fileName(ingestJobItem.getFileName())
                .jobId(ingestJobItem.getJobId())
                .indexId(ingestJobItem.getIndexId())
                .serverId(ingestJobItem.getServerId())
                .projectId(ingestJobItem.getProjectId())
                .totalRows(ingestJobItem.getTotalRows())
                .content(ingestJobItem.getContent())
                .isImmediate(ingestJobItem.isImmediate())
                .isReadOnly(ingestJobItem.isReadOnly())
                .shouldBeDeleted(ingestJobItem.isShouldBeDeleted())
                .isAuthoritative(ingestJobItem.isAuthoritative())
                .isEvaluate(ingestJobItem.isEvaluate())
                .isIndex(ingestJobItem.isIndex())
                .recordsProcessed(ingestJobItem.getRecordsProcessed())
                .totalRecords(ingestJobItem.getTotalRecords())
                .isScheduledRun(ingestJobItem.isScheduledRun())
                .build();
        // The Path is stored in its String form; an empty form leaves filePath unset.
        if (!StringUtils.isEmpty(ingestJobItem.getPath().toString())) {
            ingestJobItemEntity.setFilePath(ingestJobItem.getPath().toString());
        }

        // An empty string marks no failure document; the read and delete paths test it with
        // StringUtils.isEmpty.
        String ingestErrorDocId = "";
        // Only a non-empty failure list is stored, and each save that has failures indexes a fresh
        // document and points the entity at the new id.
        if (ingestJobItem.getIngestRecordFailures() != null && !ingestJobItem.getIngestRecordFailures().isEmpty()) {
            try {
                // The list is serialized to JSON and indexed as a structured document of type
                // INGEST-FAIL, carrying the item's file name, server id and job id.
                Document document = Document.builder()
                        .filename(ingestJobItem.getFileName())
                        .serverId(ingestJobItem.getServerId())
                        .documentText(OBJECT_MAPPER.writeValueAsString(ingestJobItem.getIngestRecordFailures()))
                        .isStructured(true)
                        .ingestJobId(ingestJobItem.getJobId())
                        .documentTypeName("INGEST-FAIL")
                        .build();
                ingestErrorDocId = documentService.indexDocument(document);
            } catch (IOException e) {
                // If serialization or indexing fails, the item is still saved, only without a
                // failure-document id.
                log.error("Exception retrieving job", e);
            }
        }

        // Set on every conversion, so saving a bean with no failures clears any id the row had.
        ingestJobItemEntity.setIngestRecordFailuresDocId(ingestErrorDocId);
        return ingestJobItemEntity;
    }

    /**
     * Deletes in three steps: failure document, temp file, then the row. An IOException from
     * either of the first two propagates and leaves the row in place, unlike the bulk deletes,
     * which only log.
     */
    public void deleteIngestJobItem(Long id) throws IOException {
        IngestJobItemEntity jobEntity = ingestJobItemRepository.findById(id).orElseThrow(
            IngestJobItemNotFoundException::new);
        if (!StringUtils.isEmpty(jobEntity.getIngestRecordFailuresDocId())) {
            batchSearchService.deleteDocumentForBatchSearch(
                jobEntity.getIngestRecordFailuresDocId(), jobEntity.getServerId());
        }

        if (!StringUtils.isEmpty(jobEntity.getFilePath())) {
            // deleteIfExists turns an already removed file into a no-op.
            Files.deleteIfExists(Paths.get(jobEntity.getFilePath()));
        }

        ingestJobItemRepository.deleteById(id);
    }

    @Transactional
    public void deleteIngestJobItemsByIndexId(Long indexId) throws IOException {
        // Same pattern as the server and project variants: document errors are logged per item,
        // then all rows of the index are removed in one call.
        List<IngestJobItemEntity> ingestJobItemEntities = ingestJobItemRepository.findAllByIndexId(indexId);
        ingestJobItemEntities.forEach(ingestJobItemEntity -> {
            try {
                if (!StringUtils.isEmpty(ingestJobItemEntity.getIngestRecordFailuresDocId())) {
                    batchSearchService.deleteDocumentForBatchSearch(
                            ingestJobItemEntity.getIngestRecordFailuresDocId(), ingestJobItemEntity.getServerId());
                }
            } catch (IOException e) {
                log.error(ISSUE_DELETING_ERRORS, e);
            }
        });
        ingestJobItemRepository.deleteAllByIndexId(indexId);
    }

    @Transactional
    public void deleteIngestJobById(String jobId) {
        // Document errors are logged per item, so every row of the job is deleted even if some
        // documents remain.
        List<IngestJobItemEntity> ingestJobItemEntities = ingestJobItemRepository.findAllByJobId(jobId);
        ingestJobItemEntities.forEach(ingestJobItemEntity -> {
            try {
                if (!StringUtils.isEmpty(ingestJobItemEntity.getIngestRecordFailuresDocId())) {
                    batchSearchService.deleteDocumentForBatchSearch(ingestJobItemEntity.getIngestRecordFailuresDocId(), ingestJobItemEntity.getServerId());
                }
            } catch (IOException e) {
                log.error(ISSUE_DELETING_ERRORS, e);
            }
        });
        ingestJobItemRepository.deleteAllByJobId(jobId);
    }

    public void deleteEvaluateJobByIngestJobItem(String ingestJobItemId) throws IdentityException {
        // The id arrives as a String; a non-numeric value fails with NumberFormatException before
        // anything is deleted.
        IngestJobItemEntity ingestJobItem = ingestJobItemRepository.findById(
                Long.parseLong(ingestJobItemId)).orElseThrow(IdentityException::new);
        // A failed document delete is only logged, and the row is still removed.
        if (!StringUtils.isEmpty(ingestJobItem.getIngestRecordFailuresDocId())) {
            try {
                if (!StringUtils.isEmpty(ingestJobItem.getIngestRecordFailuresDocId())) {
                    batchSearchService.deleteDocumentForBatchSearch(
                            ingestJobItem.getIngestRecordFailuresDocId(), ingestJobItem.getServerId());
                }
            } catch (IOException e) {
                log.error(ISSUE_DELETING_ERRORS, e);
            }
        }
        ingestJobItemRepository.deleteById(Long.parseLong(ingestJobItemId));
    }

    /**
     * Guess the document type names using {@link AbstractParser}.
     */
    public GuessedDocumentType guessDocumentTypeName(MultipartFile file, String delimiter) throws IOException {
        // The parser is built from the upload and the optional delimiter; its header, rows and
        // hints feed the result.
        AbstractParser parser = AbstractParser.createParser(file, delimiter);

        List<String> headers = parser.getHeader();
        // Header names containing a period or '>' are rejected up front. Example: a column named
        // addr.city raises IllegalArgumentException naming that column.
        headers.stream()
                .filter(s -> s.contains(".") || s.contains(">"))
                .findFirst()
                .ifPresent(s -> {
                    throw new IllegalArgumentException("Header name \""
                            + s
                            + "\" contains a period or a '>' character"
                            + " which are reserved for internal use. Kindly remove and try again.");
                });
        // The header list is read again from the parser after the check has passed.
        return GuessedDocumentType.builder()
                .detectedHeader(parser.getHeader())
                .nestedFields(parser.getNestedFields())
                .multivalueFields(parser.getMultivalueFields())
                .fileTypeName(parser.getFileType())
                .numOfRows(parser.getRecordCount())
                .previewRows(parser.getPreviewRecords())
                .parserHints(new ArrayList<>(parser.getParserHints()))
                .build();
    }

    /**
     * Validates the upload against the index before any file is written: the index must exist, its
     * file type must match, and each mapped field must be found in the file. Only then is the file
     * copied to a temp path and saved as a WAIT item; it is not started here.
     */
    @Transactional
    public IngestJobItemRB ingestDocumentForIndex(String ingestJobId, Index index, MultipartFile file, String delimiter,
                                                  boolean isScheduledRun)
            throws IOException {
        if (index == null) {
            throw new IndexCreationException("Error finding the index.");
        }
        // Checked before header guessing, so a format mismatch is reported even when the headers
        // would also fail.
        verifyFileFormatMatchesIndex(index, file);
        GuessedDocumentType guessedDocumentType = guessDocumentTypeName(file, delimiter);
        List<String> headers = guessedDocumentType.getDetectedHeader();
        // Headers are trimmed so a column ' name ' still matches the field header 'name'.
        List<String> finalHeaders = headers.stream().map(String::trim).collect(Collectors.toList());
        List<String> processedHeaders = new ArrayList<>();
        List<Object> nestedFields = guessedDocumentType.getNestedFields();
        // Each mapped field is checked against the trimmed headers; the fields that pass, in
        // mapping order, become the item's detected header.
        index.getFieldMappings().forEach(field -> {
            boolean valid = finalHeaders.contains(field.getFieldHeader());
            if (!valid) {
                // Fields filled from grouped or combined-address mappings need no column of their
                // own, so they are skipped and left out of processedHeaders.
                if (field.getGroupFieldMapping() != null && !field.getGroupFieldMapping().isEmpty()) {
                    //if a groupFieldMapping exists, the value will be inserted
                    //as part of the recordMapper process
                    return;
                }
                if (field.getCombinedStringAddressFields() != null
                        && !field.getCombinedStringAddressFields().isEmpty()) {
                    //if a combinedStringAddress exists, the value will be inserted
                    //as part of the recordMapper process
                    return;
                }
                // A header with '>' names a path into nested data, such as 'address>city', and is
                // checked against the parser's nested fields.
                if (field.getFieldHeader().contains(">")) {
                    valid = validateNestedFields(nestedFields, field);
                }
                if (!valid) {
                    finalHeaders.forEach(log::info);
                    log.error(field.getFieldHeader());
                    // The file headers are logged at info and the missing field at error before
                    // the whole ingest is refused.
                    throw new IndexCreationException("Index field missing in the given file.");
                }
            }
            if (valid) {
                processedHeaders.add(field.getFieldHeader());
            }
        });

        // The upload is written to the ingest directory only after validation has passed.
        IngestJobItem jobItem = parseAndTransferDocumentForIndex(ingestJobId, file, index.getId());
        jobItem.setServerId(index.getServerId());
        jobItem.setProjectId(index.getProjectId());
        jobItem.setDetectedHeader(processedHeaders);
        jobItem.setTotalRows(guessedDocumentType.getNumOfRows());
        // Index items are marked as index items and flagged shouldBeDeleted, and the parser hints
        // from guessing replace those set during the file transfer.
        jobItem.setIndex(true);
        jobItem.setShouldBeDeleted(true);
        jobItem.setParserHint(new HashSet<>(guessedDocumentType.getParserHints()));
        jobItem.setScheduledRun(isScheduledRun);

        // Saved in WAIT status, so a later prepare and start picks it up.
        IngestJobItem createdJobItem = createIngestJobItem(jobItem);
        return IngestJobItemRB.fromIngestJobItem(createdJobItem);
    }

    /**
     * An index without a stored file type accepts any upload; otherwise the type detected for the
     * upload must equal it, or IndexFileFormatMismatchException names both types.
     */
    private static void verifyFileFormatMatchesIndex(Index index, MultipartFile file) {
        FileType indexFileType = index.getFileType();

        if (indexFileType == null) {
            return;
        }

        // A separate parser with no delimiter is created only to read the detected file type.
        FileType uploadedFileType = AbstractParser.createParser(file, null).getFileType();

        if (uploadedFileType != indexFileType) {
            throw new IndexFileFormatMismatchException("Uploaded file format (" + uploadedFileType
                    + ") does not match the index format (" + indexFileType + ").");
        }
    }

    /**
     * Walks the '>'-separated parts level by level. Example: nested fields [name, {address=[city,
     * zip]}] with 'address>city': 'address' is not a leaf, its map is found, the set [city, zip]
     * becomes the next level, and 'city' is found there, giving true; 'address>street' finds no
     * leaf or map for 'street' and gives false.
     */
    private static boolean validateNestedFields(List<Object> nestedFields, IndexRMSMappingField field) {
        String[] components = field.getFieldHeader().split(">");
        List<Object> currentList = Collections.unmodifiableList(nestedFields);
        for (String key : components) {
            // A part found directly in the current level is a leaf column, and the field is
            // accepted even if later parts remain.
            if (currentList.contains(key)) {
                //reached header
                return true;
            }
            // Otherwise the part must be a key of a map in this level; if no map has it, the path
            // does not exist.
            Map<String, Object> currentMap = findHashMapInList(key, currentList);
            if (currentMap == null) {
                return false;
            }
            currentList = new ArrayList<>();
            // A String value ends the path: the field is valid only if that value equals the last
            // part.
            if (currentMap.get(key) instanceof String) {
                return currentMap.get(key).equals(components[components.length - 1]);
            }
            // A set value becomes the next level to search.
            currentList.addAll((Set<Object>) currentMap.get(key));
        }
        return false;
    }

    /**
     * Returns the first element that is a HashMap with a non-null value for the key; other Map
     * types and null values do not match, and null means no match.
     */
    private static HashMap<String, Object> findHashMapInList(String key, List<Object> searchList) {
        for (Object element : searchList) {
            if (element instanceof HashMap<?, ?>) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> elementAsMap = (HashMap<String, Object>) element;
                Object value = elementAsMap.get(key);
                if (value != null) {
                    return elementAsMap;
                }
            }
        }
        return null;
    }
    /**
     * Looks up the index by id and delegates with isScheduledRun set to false.
     */
    public IngestJobItemRB ingestDocumentForIndexById(String ingestJobId, Long indexId, MultipartFile file,
                                                    String delimiter)
        throws IOException, IdentityException {
        Index index = repositoryService.getIndexById(indexId);
        return ingestDocumentForIndex(ingestJobId, index, file, delimiter, false);
    }

    /**
     * Create and process an ingest job.
     *
     * @param jobId id of the job the created item belongs to
     * @param file file upload containing content to be ingested
     * @param detectedHeaders - headers detected from the given file
     * @param isImmediate flag, true if the file is to be processed immediately
     * @return the created job item, or its latest state when processed immediately
     */
    public IngestJobItemRB ingestDocument(String jobId, MultipartFile file, List<String> detectedHeaders,
                                        boolean isImmediate)
        throws IOException, InterruptedException, ExecutionException {
        // The upload is written to a temp file first; items made here are never read-only.
        IngestJobItem jobItem = parseAndTransferDocument(jobId, file, isImmediate, false);
        jobItem.setDetectedHeader(detectedHeaders);

        // Items with a temp file are flagged shouldBeDeleted.
        if (null != jobItem.getPath()) {
            jobItem.setShouldBeDeleted(true);
        }
        IngestJobItem createdJobItem = createIngestJobItem(jobItem);
        // A non-immediate item stays in WAIT for a later prepare and start; the caller gets the
        // saved item.
        if (!isImmediate) {
            return IngestJobItemRB.fromIngestJobItem(createdJobItem);
        }

        // Prepares every WAIT item of the job, not only the one just created, and starts them
        // together without waiting on the returned future.
        List<IngestJobItem> preparedJobItems = prepareIngestJob(jobId);
        startIngestJob(jobId, preparedJobItems);

        List<IngestJobItemRB> jobItemRBList = preparedJobItems.stream()
                .map(IngestJobItemRB::fromIngestJobItem)
                .collect(Collectors.toList());
        // The first prepared item is the one polled and returned.
        IngestJobItemRB startedJob = jobItemRBList.get(0);

        // Polling runs on its own thread so Future.get can bound the wait; the thread is stopped
        // in the finally block.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Each pass reloads the item; any status other than QUEUED, such as FAILED, ends the
            // loop with the fresh state. An exception inside the task surfaces as
            // ExecutionException, and an interrupt of the caller as InterruptedException.
            return executor.submit(() -> {
                while (true) {
                    long jobItemId = Long.parseLong(startedJob.getId());
                    IngestJobItemRB checkedJobItem = IngestJobItemRB.fromIngestJobItem(
                            findIngestJobItem(jobItemId));
                    log.info("Check status of IMMEDIATE job item: {} - status is: {}",
                            startedJob.getId(),startedJob.getStatus().toString());
                    if (checkedJobItem.getStatus() != IngestStatusEnum.QUEUED) {
                        return  checkedJobItem;
                    }
                    // With 500 ms between reads and a 10-second limit, about twenty reads happen
                    // before the timeout.
                    Thread.sleep(IMMEDIATE_INGESTJOB_CHECKS_WAIT_MILLIS);
                }
            }).get(IMMEDIATE_INGESTJOB_CHECKS_TIMEOUT, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // On timeout the snapshot taken after prepareIngestJob is returned, so the caller sees
            // QUEUED while processing goes on.
            log.info("Timeout exception", ex);
            return startedJob;
        } finally {
            // shutdownNow interrupts the running task, so after a timeout the poll stops.
            if (!executor.isTerminated()) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Null stands for no configured directory; otherwise FileUtils turns the setting into a Path.
     */
    private Path getIngestPath() throws IOException {
        if (ingestDir.isEmpty()) {
            return null;
        }
        return FileUtils.getPathFromString(ingestDir);
    }

    /**
     * Creates the temp file at once, with a prefix taken from the original name and a .tmp suffix,
     * in the ingest directory or, when none is set, the system temp directory.
     */
    private Path createOutputPath(String originalFilename) throws IOException {
        String prefix = createFilenamePrefix(originalFilename);
        Path ingestPath = getIngestPath();
        Path outputPath = !ingestDir.isEmpty() ? Files.createTempFile(ingestPath, prefix, ".tmp")
                : Files.createTempFile(prefix, ".tmp");
        log.info("Creating file at : {}", outputPath.toString());
        return outputPath;
    }

    /**
     * Fills the temp file and the job's parser hints. When the hints include NEEDS_TIKA_PARSER,
     * Tika's auto-detecting parser extracts the text into the file as UTF-8; otherwise the raw
     * upload bytes are transferred.
     */
    private void populateJob(MultipartFile file, Path outputPath, IngestJobItem job) throws IOException {
        DocumentTypeGuesser<TikaGuessHandler> tikaDocTypeGuesser = getTikaDocTypeGuesser();
        try {
            job.setParserHint(tikaDocTypeGuesser.getParserHints());
            if (job.getParserHint().contains(ParserHint.NEEDS_TIKA_PARSER)) {
                AutoDetectParser parser = new AutoDetectParser();

                // try-with-resources closes both the Tika stream and the writer, which flushes the
                // extracted text to disk.
                try (TikaInputStream tikaStream = TikaInputStream.get(file.getInputStream());
                     Writer writer = Files.newBufferedWriter(Paths.get(outputPath.toAbsolutePath().toString()),
                             StandardCharsets.UTF_8)) {
                    parser.parse(tikaStream, new WriteOutContentHandler(writer), new Metadata());
                }
            } else {
                // transfer successfully resolved document into provided file
                file.transferTo(outputPath.toFile());
            }
        } catch (SAXException | TikaException e) {
            // Tika and SAX parse errors are wrapped in an unchecked IdentityRuntimeException,
            // leaving a partly written temp file behind.
            throw new IdentityRuntimeException("Failed to parse document", e);
        } catch (IdentityDocumentTypeNotFoundException ex) {
            // An unknown document type is not fatal: the raw upload is copied as is.
            log.info("Document type not found", ex);
            file.transferTo(outputPath.toFile());
        }

        // Hints are read again after the file is written, so the job ends with the guesser's
        // current hints.
        job.setParserHint(tikaDocTypeGuesser.getParserHints());
    }

    /**
     * Create a job item from the given file.
     * Return tha job item with file details populated.
     *
     * @param ingestJobId jobId to be populated in the given ingestJobItem
     * @param file file to be uploaded
     * @return job item which contains file details
     */
    private IngestJobItem parseAndTransferDocumentForIndex(String ingestJobId,
                                                           MultipartFile file, long indexId) throws IOException {
        // The temp file exists before parsing begins; the returned item carries its path and the
        // index id, and is neither immediate nor read-only.
        Path outputPath = createOutputPath(file.getOriginalFilename());
        IngestJobItem job = IngestJobItem.builder()
            .path(outputPath)
            .indexId(indexId)
            .fileName(file.getOriginalFilename())
            .ingestDate(ZonedDateTime.now())
            .isImmediate(false)
            .isReadOnly(false)
            .jobId(ingestJobId)
            .build();

        populateJob(file, outputPath, job);

        return job;
    }

    /**
     * Create a job item from the given file.
     * Return tha job item with file details populated.
     *
     * @param groupId jobId to be populated in the given ingestJobItem
     * @param file file to be uploaded
     * @return job item which contains file details
     */
    private IngestJobItem parseAndTransferDocument(String groupId, MultipartFile file,
        boolean isImmediate, boolean isReadOnly) throws IOException {
        // Same as the index variant, but without an index id and with caller-chosen immediate and
        // read-only flags.
        Path outputPath = createOutputPath(file.getOriginalFilename());
        IngestJobItem job = IngestJobItem.builder()
                .path(outputPath)
                .fileName(file.getOriginalFilename())
                .ingestDate(ZonedDateTime.now())
                .isImmediate(isImmediate)
                .isReadOnly(isReadOnly)
                .jobId(groupId)
                .build();

        populateJob(file, outputPath, job);

        return job;
    }

    /**
     * Create a file prefix using the provided filename for the file.
     *
     * @param originalFilename Original filename of the file to be ingested
     * @return Prefix for generating a filename
     */
    private String createFilenamePrefix(String originalFilename) {
        // Null or empty names fall back to the default prefix; other names are sanitized by
        // FileUtils before use.
        return StringUtils.isEmpty(originalFilename) ?
                DEFAULT_INGEST_FILE_PREFIX : FileUtils.sanitizeFilename(originalFilename);
    }

    /**
     * Optional.orElse evaluates its argument first, so a new guesser with an empty list is built
     * on every call, even when the optional holds one.
     */
    public DocumentTypeGuesser<TikaGuessHandler> getTikaDocTypeGuesser() {
        return tikaDocumentTypeGuesser.orElse(DocumentTypeGuesser.createTikaTypeGuesser(new ArrayList<>()));
    }
    /**
     * Groups item beans by job id into one response bean per job.
     */
    public List<IngestJobRB> getAllIngestJobs(List<IngestJobItem> ingestJobs) {
        List<IngestJobRB> jobs = new ArrayList<>();
        HashMap<String, ArrayList<IngestJobItemRB>> jobsMap = new HashMap<>();
        ingestJobs.forEach(jobItem -> {
            // Items keep their input order within each job; a new list starts the first time a job
            // id is seen, and a null job id forms its own group.
            ArrayList<IngestJobItemRB> currentJobsList = jobsMap.getOrDefault(jobItem.getJobId(), new ArrayList<>());
            currentJobsList.add(IngestJobItemRB.fromIngestJobItem(jobItem));
            jobsMap.put(jobItem.getJobId(), currentJobsList);
        });

        // HashMap iteration gives the jobs in no fixed order.
        for (String key : jobsMap.keySet()) {
            jobs.add(IngestJobRB
                    .builder()
                    .id(key)
                    .ingestJobItems(jobsMap.getOrDefault(key, new ArrayList<>()))
                    .build());
        }

        return jobs;
    }

    /**
     * Same grouping as getAllIngestJobs, with each item's evaluation count added.
     */
    public List<EvaluateAccuracyIngestJobRB> getEvaluateIngestJobs(List<IngestJobItem> ingestJobItems) {
        List<EvaluateAccuracyIngestJobRB> jobs = new ArrayList<>();
        HashMap<String, ArrayList<EvaluateAccuracyIngestJobItemRB>> jobsMap = new HashMap<>();
        ingestJobItems.forEach(jobItem -> {
            ArrayList<EvaluateAccuracyIngestJobItemRB> currentJobsList = jobsMap.getOrDefault(jobItem.getJobId(),
                    new ArrayList<>());
            EvaluateAccuracyIngestJobItemRB evaluateAccuracyIngestJobItem =
                    EvaluateAccuracyIngestJobItemRB.fromIngestJobItem(jobItem);
            // Each item costs one count query; Math.toIntExact throws ArithmeticException if the
            // count exceeds the int range.
            evaluateAccuracyIngestJobItem.setEvaluations(
                    Math.toIntExact(repositoryService.countEvaluationCountForFileId(jobItem.getId()))
            );
            currentJobsList.add(evaluateAccuracyIngestJobItem);
            jobsMap.put(jobItem.getJobId(), currentJobsList);
        });

        for (String key : jobsMap.keySet()) {
            jobs.add(EvaluateAccuracyIngestJobRB
                    .builder()
                    .id(key)
                    .evaluateIngestJobItems(jobsMap.getOrDefault(key, new ArrayList<>()))
                    .build());
        }

        return jobs;
    }

    /**
     * Builds an evaluate item for the project's server, saves it in WAIT, then prepares and starts
     * all WAIT items of the job at once. The returned bean is the first prepared item in its
     * QUEUED state; processing goes on without being awaited.
     */
    public IngestJobItemRB ingestEvaluateJobItems(Long projectId, String ingestJobId, MultipartFile file,
                                                  List<String> detectedHeaders) throws IOException {
        Long serverId = repositoryService.findProjectById(projectId).getServerId();
        // The index variant is reused with index id 0, and isIndex is cleared below, so the item
        // is not treated as an index item.
        IngestJobItem jobItem = parseAndTransferDocumentForIndex(ingestJobId, file, 0);
        jobItem.setDetectedHeader(detectedHeaders);
        jobItem.setEvaluate(true);
        jobItem.setServerId(serverId);
        jobItem.setProjectId(projectId);
        jobItem.setIndex(false);
        jobItem.setShouldBeDeleted(true);
        if (detectedHeaders.size() != 6) {
            jobItem.setStatus(IngestStatusEnum.FAILED);
        }
        // saveIngestJobItem rejects a duplicate evaluate file name on this server here, before the
        // job is started.
        createIngestJobItem(jobItem);
        List<IngestJobItem> preparedJobItems = prepareIngestJob(ingestJobId);
        startIngestJob(ingestJobId, preparedJobItems);
        IngestJobItemRB startedJob = IngestJobItemRB.fromIngestJobItem(preparedJobItems.get(0));
        log.info("Submitted job item: {} - status is: {}", startedJob.getId(),startedJob.getStatus().toString());

        return startedJob;
    }

    /**
     * Converts a response bean and adds its evaluation count; the bean's id must parse as a Long,
     * or NumberFormatException is thrown.
     */
    public EvaluateAccuracyIngestJobItemRB getEvaluateAccuracyIngestJobItem(IngestJobItemRB ingestJobItemRB) {
        EvaluateAccuracyIngestJobItemRB evaluateAccuracyIngestJobItemRB =
                EvaluateAccuracyIngestJobItemRB.fromIngestJobItemRB(ingestJobItemRB);
        evaluateAccuracyIngestJobItemRB.setEvaluations(
                Math.toIntExact(repositoryService.countEvaluationCountForFileId(Long.valueOf(ingestJobItemRB.getId())))
        );

        return evaluateAccuracyIngestJobItemRB;
    }

    /**
     * Removes old regular files from the ingest directory; a missing or non-directory path makes
     * the method do nothing.
     */
    public void cleanTemp() {
        Path tempDir = Paths.get(ingestDir);
        if (!Files.isDirectory(tempDir)) {
            return;
        }

        // The cutoff is now minus 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, and files last
        // modified before it are removed.
        long cleanupTime = System.currentTimeMillis() - (TEMP_FOLDER_CLEAN_PERIOD * 24 * 60 * 60 * 1000);

        // Only the top level is listed, so subdirectories and their contents stay;
        // try-with-resources closes the directory stream.
        try (Stream<Path> fileStream = Files.list(tempDir)) {
            fileStream.filter(entry -> Files.isRegularFile(entry))
                    .filter(path -> path.toFile().lastModified() < cleanupTime)
                    .forEach(path -> {
                        // A failure on one file is logged and the remaining files are still
                        // processed.
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException e) {
                            log.error("Error deleting temp file", e);
                        }
                    });
        } catch (IOException e) {
            log.error("Error cleaning temp directory", e);
        }
    }

    /**
     * Loads the row, changes only its status and saves it, bypassing saveIngestJobItem, so no
     * duplicate check or failure-document handling runs.
     */
    public void updateIngestJobItemStatus(Long jobItemId, IngestStatusEnum ingestStatusEnum) {
        IngestJobItemEntity ingestJobItemEntity = ingestJobItemRepository.findById(jobItemId)
                .orElseThrow(IngestJobItemNotFoundException::new);
        ingestJobItemEntity.setStatus(ingestStatusEnum);
        ingestJobItemRepository.save(ingestJobItemEntity);
    }

    /**
     * Builds a bare entity directly, with a random job id and both dates set to now, so it is
     * recorded as a finished, failed item for the index; other fields keep builder defaults.
     */
    public IngestJobItemEntity createFailedIngestJobItem(Long indexId) {
        IngestJobItemEntity jobItem = IngestJobItemEntity.builder().build();
        jobItem.setJobId(UUID.randomUUID().toString());
        jobItem.setIndexId(indexId);
        jobItem.setStatus(IngestStatusEnum.FAILED);
        jobItem.setIngestDate(ZonedDateTime.now());
        jobItem.setCompletedDate(ZonedDateTime.now());
        return ingestJobItemRepository.save(jobItem);
    }

    /**
     * A count query only, with no conversion or document fetch.
     */
    public long countIngestJobItemsByIndexId(Long indexId) {
        return ingestJobItemRepository.countByIndexId(indexId);
    }
}
