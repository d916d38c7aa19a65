/*
 * Runs ingest jobs in the background. processIngestJob spreads a job's items over a parallel
 * stream, and each item goes either to accuracy evaluation or to structured index ingestion.
 * Accuracy evaluation turns delimited name-pair files into one EVALUATE document. Index ingestion
 * parses JSON, XML or YAML through AbstractParser and anything else through DelimitedParser. Both
 * index paths number their rows and pass them to ingestBulkRecordsForIndex, which submits a bulk
 * create and turns per-record failures into IngestStats. Afterwards the temporary file is removed
 * and an IngestJobItemEntity with counts, status and any failure-document id is saved, while a
 * static lock makes bulk submissions run one at a time.
 */
package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.collect.Sets;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.common.beans.IngestJob;
import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.beans.IngestStats;
import com.nordeno.identity.common.enums.EntityTypeEnum;
import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityDocumentTypeDetectionException;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.model.Document;
import com.nordeno.identity.common.model.EvaluateAccuracyFileItems;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.model.ParserHint;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.common.parsers.AbstractParser;
import com.nordeno.identity.common.parsers.DelimitedParser;
import com.nordeno.identity.common.util.MapUtilities;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.documents.CreateBulkDocumentsAction;
import com.nordeno.identity.data.actions.documents.UpdateOrCreateDocumentAction;
import com.nordeno.identity.data.entities.IngestJobItemEntity;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IngestService {
    /**
     * Column names for accuracy-evaluation files; headers and row keys are upper-cased before
     * being compared with these.
     */
    private static final String NAME1 = "NAME1";
    private static final String NAME2 = "NAME2";
    private static final String NAME1LANG = "NAME1_LANG";
    private static final String NAME2LANG = "NAME2_LANG";
    private static final String ENTITYTYPE = "ENTITY_TYPE";
    private static final String MATCH = "MATCH";
    /**
     * Used as the errorMessage of the single IngestRecordFailure added when limited mode truncates
     * a file.
     */
    private static final String LIMITED_MODE_RECORD_EXCEEDED_ERROR = "LIMITED_MODE_RECORD_EXCEEDED";

    /**
     * A single static mapper that turns ingest failures and evaluation records into JSON document
     * text; the JavaTimeModule registered below lets it write java.time values.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.registerModule(new JavaTimeModule());
    }

    /**
     * Static, so one lock is shared by every instance and every parallel job item; it is held
     * around each bulk submission, which makes those submissions run one at a time while parsing
     * stays concurrent.
     */
    private static ReentrantLock lock = new ReentrantLock();

    private RepositoryService repositoryService;
    private DataClientService dataClientService;
    /**
     * Read only through isInLimitedMode, which turns on the per-index record cap in the delimited
     * path.
     */
    private MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

    @Autowired
    public IngestService(final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration, final RepositoryService repositoryService, final DataClientService dataClientService) {
        this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
        this.repositoryService = repositoryService;
        this.dataClientService = dataClientService;
    }

    /*
     * Method for asynchronously processing an ingest job. Each file (IngestJobItem) of the job is processed
     * in parallel. This method writes the output of processing that file (document metadata, cluster metadata,
     * etc.) back to the IngestJobItem.
     */
    @Async("taskExecutor")
    public CompletableFuture<List<IngestJobItem>> processIngestJob(IngestJob ingestJob) {
        log.info("Consuming ingest job id={}", ingestJob.getId());

        // processIngestJobItem catches the exceptions processDocument declares plus
        // RuntimeException, so a failing item is recorded as FAILED instead of aborting the
        // others; collecting keeps the job's item order.
        List<IngestJobItem> result = ingestJob.getIngestJobItems().parallelStream()
                .map(this::processIngestJobItem)
                .collect(Collectors.toList());

        // All work is already done here, so the future is returned completed; the asynchrony comes
        // from @Async running the whole method on the "taskExecutor" executor.
        return CompletableFuture.completedFuture(result);
    }

    /*
     * Process each file in the ingest job separately
     */
    private IngestJobItem processIngestJobItem(IngestJobItem ingestJob) {
        // Starts from empty stats so that, when processDocument throws, the entity below is still
        // built from zero counts.
        IngestStats ingestResult = IngestStats.builder().build();
        IngestStatusEnum ingestStatus;
        try {
            ingestResult = processDocument(ingestJob);
            // Any status other than FAILED in the returned stats is reported as SUCCESSFUL.
            if (ingestResult.getStatus() == IngestStatusEnum.FAILED)
                ingestStatus = IngestStatusEnum.FAILED;
            else
                ingestStatus = IngestStatusEnum.SUCCESSFUL;
        } catch (IdentityIngestException | IOException | RuntimeException ex) {
            log.error("Failed ingest job " + ingestJob.getId(), ex);
            ingestStatus = IngestStatusEnum.FAILED;
        }
        // Runs on both the success and the failure path, before the entity is saved.
        deleteTemporaryFile(ingestJob);

        // Now we will update the ingestJobItem in repository service
        IngestJobItemEntity jobItemToSave = buildIngestJobItemEntity(ingestJob, ingestStatus, ingestResult);

        // Both totals take numEntities; the limited-mode cap later sums totalRecords over this
        // index's SUCCESSFUL items, so this value is what counts against it.
        jobItemToSave.setRecordsProcessed(ingestResult.getNumEntities());
        jobItemToSave.setTotalRecords(ingestResult.getNumEntities());
        Optional<String> docId = ingestResult.getDocId();
        // The document id is only stored for items that are not read-only.
        if (!ingestJob.isReadOnly())
            docId.ifPresent(jobItemToSave::setDocId);
        repositoryService.saveIngestJobItem(jobItemToSave);

        // The in-memory item returned to processIngestJob also carries the final status.
        ingestJob.setStatus(ingestStatus);

        return ingestJob;
    }


    /**
     * Evaluate items go to accuracy evaluation; all others are ingested into the item's index
     * using its parser hints.
     */
    protected IngestStats processDocument(IngestJobItem ingestJob) throws IdentityIngestException, IOException {
        if (ingestJob.isEvaluate()) {
            return processEvaluateAccuracyDocument(ingestJob);
        } else {
            return processStructuredDocumentForIndex(ingestJob, ingestJob.getIndexId(), ingestJob.getParserHint());
        }
    }

    /*
     * Deletes a temporary file from the temp files directory
     */
    private void deleteTemporaryFile(IngestJobItem ingestJobItem) {
        // Only items flagged for deletion lose their file; a failed delete is logged and does not
        // change the item's status.
        if (null != ingestJobItem.getPath() && ingestJobItem.isShouldBeDeleted()) {
            try {
                Files.deleteIfExists(ingestJobItem.getPath());
            } catch (IOException ex) {
                log.error("Failed to delete temporary file.", ex);
            }
        }
    }

    /*
     * Build an IngestJobItemEntity to be saved
     */
    private IngestJobItemEntity buildIngestJobItemEntity(IngestJobItem ingestJob, IngestStatusEnum ingestStatus, IngestStats ingestResult) {

        // Only write ingest_error_docId field if there are ingest failures
        if (ingestStatus == IngestStatusEnum.FAILED) {
            // A FAILED item keeps the job item's docId and gets no ingestRecordFailuresDocId;
            // failure details are only written in the branch below.
            return IngestJobItemEntity.builder()
                    .id(ingestJob.getId())
                    .jobId(ingestJob.getJobId())
                    .status(ingestStatus)
                    .completedDate(ZonedDateTime.now())
                    .numDuplicate(ingestResult.getNumDuplicate())
                    .numEntities(ingestResult.getNumEntities())
                    .numLinked(ingestResult.getNumLinked())
                    .numNew(ingestResult.getNumNew())
                    .fileName(ingestJob.getFileName())
                    .docId(ingestJob.getDocId())
                    .docType(ingestJob.getDocType())
                    .isImmediate(ingestJob.isImmediate())
                    .ingestDate(ingestJob.getIngestDate())
                    .isAuthoritative(ingestJob.isAuthoritative())
                    .isEvaluate(ingestJob.isEvaluate())
                    .isIndex(ingestJob.isIndex())
                    .indexId(ingestJob.getIndexId())
                    .serverId(ingestJob.getServerId())
                    .projectId(ingestJob.getProjectId())
                    .totalRows(ingestJob.getTotalRows())
                    .isScheduledRun(ingestJob.isScheduledRun())
                    .build();
        } else {
            // Stays empty when there are no failures or when serializing or indexing the failure
            // document throws IOException; the entity is saved either way.
            String ingestErrorDocId = "";
            if (ingestResult.getFailures() != null && !ingestResult.getFailures().isEmpty()) {
                    Document document = null;
                    try {
                        // The failure list is stored as JSON text in an INGEST-FAIL document, and
                        // the id from indexDocument is linked from the entity.
                        document = Document.builder()
                                .filename(ingestJob.getFileName())
                                .serverId(ingestJob.getServerId())
                                .documentText(OBJECT_MAPPER.writeValueAsString(ingestResult.getFailures()))
                                .isStructured(true)
                                .ingestJobId(ingestJob.getJobId())
                                .documentTypeName("INGEST-FAIL")
                                .build();
                        ingestErrorDocId = indexDocument(document);
                    } catch (IOException e) {
                        log.error("Exception with error details", e);
                    }
            }

            // docId is not set here; processIngestJobItem sets it afterwards from the stats unless
            // the item is read-only.
            return IngestJobItemEntity.builder()
                    .id(ingestJob.getId())
                    .jobId(ingestJob.getJobId())
                    .status(ingestStatus)
                    .completedDate(ZonedDateTime.now())
                    .numDuplicate(ingestResult.getNumDuplicate())
                    .numEntities(ingestResult.getNumEntities())
                    .numLinked(ingestResult.getNumLinked())
                    .numNew(ingestResult.getNumNew())
                    .ingestRecordFailuresDocId(ingestErrorDocId)
                    .fileName(ingestJob.getFileName())
                    .docType(ingestJob.getDocType())
                    .isImmediate(ingestJob.isImmediate())
                    .ingestDate(ingestJob.getIngestDate())
                    .isAuthoritative(ingestJob.isAuthoritative())
                    .isEvaluate(ingestJob.isEvaluate())
                    .isIndex(ingestJob.isIndex())
                    .totalRows(ingestJob.getTotalRows())
                    .indexId(ingestJob.getIndexId())
                    .serverId(ingestJob.getServerId())
                    .projectId(ingestJob.getProjectId())
                    .isScheduledRun(ingestJob.isScheduledRun())
                    .build();
        }
    }

    /**
     * True when the hints hold at least one of the JSON, XML or YAML structured formats, e.g.
     * {FORMAT_JSON_STRUCTURED} gives true and an empty set gives false.
     */
    private static boolean isJacksonNeeded(Set<ParserHint> hints) {
        return !Collections.disjoint(
                Arrays.asList(ParserHint.FORMAT_JSON_STRUCTURED, ParserHint.FORMAT_XML_STRUCTURED, ParserHint.FORMAT_YAML_STRUCTURED),
                hints
        );
    }

    /**
     * Reads every record of a JSON, XML or YAML file into memory and ingests them as one batch;
     * the SUCCESSFUL status set here is replaced by processStructuredDocumentForIndex based on the
     * entity count.
     */
    protected IngestStats iterateJacksonStructuredFileForIndex(IngestJobItem jobItem, Index index, Set<ParserHint> hints) throws IdentityIngestException {
        IngestStats ingestResult = new IngestStats(IngestStatusEnum.FAILED, 0, 0, 0, 0, Collections.emptySet(), Collections.emptyList(), Optional.empty());
        try {
            // The parser receives a supplier and opens the file stream from the item's path
            // itself.
            AbstractParser parser = AbstractParser.createParser(() -> new FileSystemResource(jobItem.getPath().toFile()).getInputStream(), hints);
            List<Map<String, Object>> elements = parser.getRecords().collect(Collectors.toList());
            // Built from the job id, e.g. job 42 gives "ingest-document-42";
            // ingestBulkRecordsForIndex only puts it into the stats of a batch that fails.
            String indexedDocId = "ingest-document-" + jobItem.getJobId();

            ingestResult = createIngestRecordTaskForJacksonForIndex(elements, ingestResult, index, indexedDocId, jobItem);

            ingestResult.setStatus(IngestStatusEnum.SUCCESSFUL);
        } catch (IOException | ExecutionException ex) {
            throw new IdentityIngestException("Failed to parse ingested spreadsheet document", ex);
        }
        return ingestResult;
    }

    private IngestStats createIngestRecordTaskForJacksonForIndex(List<Map<String, Object>> elements, IngestStats ingestResult, Index index, String indexedDocId, IngestJobItem jobItem) throws ExecutionException {
        // Taken before the try so that finally only unlocks a lock this thread holds; flattening,
        // numbering and submission all run under it.
        lock.lock();

        try {
            List<Map<String, Object>> listForIngest = new ArrayList<>();
            int row = 0;
            for(Map<String, Object> map: elements) {
                row++;
                // Nested records are flattened before submission, and each row gets a 1-based
                // "rowNumber" string, e.g. the third element gets "3", replacing any existing
                // rowNumber key.
                Map<String, Object> flatMap = MapUtilities.flattenMap(map, "");
                flatMap.put("rowNumber", String.valueOf(row));
                listForIngest.add(flatMap);
            }
            IngestStats ingestStats = ingestBulkRecordsForIndex(listForIngest, index, indexedDocId, jobItem.getFileName(), jobItem.getId());
            ingestResult = ingestResult.combine(ingestStats, ingestResult.getStatus());
        } catch (IdentityException e) {
            log.error("Failed to ingest records", e);
            // An IdentityException leaves the incoming stats unchanged (FAILED with zero counts);
            // finally still releases the lock.
            return ingestResult;
        }finally {
            lock.unlock();
        }
        return ingestResult;
    }


    /**
     * Picks a parser for an index ingest and runs it. It then sets the final status and recomputes
     * the duplicate and linked counts from the totals.
     */
    protected IngestStats processStructuredDocumentForIndex(IngestJobItem jobItem, Long indexId, Set<ParserHint> parserHints) throws IdentityIngestException {
        Index index = repositoryService.getIndexById(indexId);
        // These FAILED, zero-count stats are handed to the delimited path, which may attach a
        // limited-mode failure to them.
        IngestStats ingestResult = new IngestStats(IngestStatusEnum.FAILED, 0, 0, 0, 0, Collections.emptySet(), Collections.emptyList(), Optional.empty());

        // With no hints given, the extension picks a Jackson format, e.g. "people.json" adds
        // FORMAT_JSON_STRUCTURED. The match is case-sensitive, so "people.JSON" or ".csv" leaves
        // the set empty and the delimited parser is used. The hint set is modified in place.
        if(jobItem.getFileName().endsWith(".yml") && parserHints.isEmpty()) {
            parserHints.add(ParserHint.FORMAT_YAML_STRUCTURED);
        } else if(jobItem.getFileName().endsWith(".json") && parserHints.isEmpty()) {
            parserHints.add(ParserHint.FORMAT_JSON_STRUCTURED);
        } else if(jobItem.getFileName().endsWith(".xml") && parserHints.isEmpty()) {
            parserHints.add(ParserHint.FORMAT_XML_STRUCTURED);
        }

        if (isJacksonNeeded(parserHints)) {
            ingestResult = iterateJacksonStructuredFileForIndex(jobItem, index, parserHints);
        } else {
            ingestResult = processStructuredDocumentWithoutJacksonForIndex(jobItem, index, ingestResult);
        }
        // Overrides whatever status the chosen path set, so a run that ingested zero records is
        // FAILED even without an exception.
        if (ingestResult.getNumEntities() == 0){
            ingestResult.setStatus(IngestStatusEnum.FAILED);
        }else{
            ingestResult.setStatus(IngestStatusEnum.SUCCESSFUL);
        }
        ingestResult.setNumDuplicate(ingestResult.getNumEntities() - (ingestResult.getNumDuplicate() + ingestResult.getClusterIds().size()));
        ingestResult.setNumLinked(ingestResult.getNumEntities() - (ingestResult.getNumNew() + ingestResult.getNumDuplicate()));
        return ingestResult;
    }

    private IngestStats processStructuredDocumentWithoutJacksonForIndex(IngestJobItem jobItem, Index index, IngestStats ingestResult) throws IdentityIngestException {
        try {
            // File type and delimiter come from the index definition, not from the file name.
            DelimitedParser fileParser = new DelimitedParser(() -> new FileInputStream(jobItem.getPath().toFile()),
                    index.getFileType(), index.getDelimiter());
            // Rows whose every value equals its own column name, ignoring case, count as repeated
            // header rows and are dropped before counting or numbering.
            List<Map<String, Object>> elements = fileParser.getRecords()
                    .filter(e -> !isStructuredEntryAHeader(e))
                    .collect(Collectors.toList());

            // Limited mode caps each index at 10000 records across its SUCCESSFUL items, and rows
            // past the cap are cut from the end of this file.
            if(matchStudioGlobalConfiguration.isInLimitedMode()){
                final long existingRecordsCount = repositoryService.getIngestJobItemsByIndexId(index.getId()).stream()
                        .filter(item -> item.getStatus() == IngestStatusEnum.SUCCESSFUL)
                        .mapToLong(item -> item.getTotalRecords())
                        .sum();

                final long newRecordsCount = elements.size();
                final long totalRecordsCount = existingRecordsCount + newRecordsCount;
                // Limited mode allows at most 10000 successfully ingested records per index
                if(totalRecordsCount > 10000L){

                    // Example: 9500 existing and 800 new records give 10300, so 500 slots remain.
                    // The first 500 rows are kept and 300 are skipped, and the failure reports row
                    // 501 with message "300".
                    final int availableRecordSlots = (int)(10000L - existingRecordsCount);
                    final int recordsToSkip = (int)(newRecordsCount - availableRecordSlots);
                    elements = elements.subList(0, availableRecordSlots);

                    // Add record failure with minimal information.
                    List<IngestRecordFailure> failureList = new CopyOnWriteArrayList<>();
                    failureList.add(IngestRecordFailure.builder()
                            .actionType("Index Import")
                            .indexName(index.getIndexName())
                            .message(String.valueOf(recordsToSkip))
                            .errorMessage(LIMITED_MODE_RECORD_EXCEEDED_ERROR)
                            .rowNumber(elements.size()+1) //line where error happened is the first index omitted
                            .build());

                    // Stored on the incoming stats, which createIngestRecordTaskForIndex merges
                    // with the bulk result.
                    ingestResult.setFailures(failureList);
                }
            }

            // Row numbers are 1-based and assigned after header rows are removed and after
            // truncation, so they count surviving data rows rather than file lines; the maps are
            // changed in place.
            int row = 0;
            for(Map<String, Object> map: elements) {
                row++;
                map.put("rowNumber", String.valueOf(row));
            }
            String indexedDocId = "ingest-document-" + jobItem.getJobId();
            ingestResult = createIngestRecordTaskForIndex(elements, index, indexedDocId, jobItem, ingestResult);

        } catch (IOException | ExecutionException | IllegalArgumentException e) {
            throw new IdentityIngestException("Failed to parse ingested data document", e);
        }
        return ingestResult;
    }


    /**
     * The same locked submission as the Jackson path, but the rows are submitted as parsed,
     * without flattening.
     */
    private IngestStats createIngestRecordTaskForIndex(List<Map<String, Object>> elements, Index index, String indexedDocId, IngestJobItem jobItem, IngestStats ingestResult) throws ExecutionException {
        lock.lock();
        try {
            IngestStats ingestStats = ingestBulkRecordsForIndex(elements, index, indexedDocId, jobItem.getFileName(), jobItem.getId());
            ingestResult = ingestResult.combine(ingestStats, ingestResult.getStatus());
        } catch (IdentityException e) {
            log.error("Failed to ingest records", e);
            return ingestResult;
        }finally {
            lock.unlock();
        }
        return ingestResult;
    }

    /**
     * Builds one EVALUATE document from a delimited file of name pairs. Headers are checked first,
     * each non-empty row becomes an EvaluateAccuracyFileItems, and the whole list is stored as
     * JSON through indexDocument. Every count in the returned stats equals the number of stored
     * records.
     */
    protected IngestStats processEvaluateAccuracyDocument(IngestJobItem ingestJob) throws IOException, IdentityIngestException {
        IngestStats ingestResult = new IngestStats(IngestStatusEnum.FAILED, 0, 0, 0, 0, Collections.emptySet(), Collections.emptyList(), Optional.empty());
        // Uses the header already detected on the job item, so a wrong header fails the item
        // before the file is opened.
        if (!checkHeadersForEvaluate(ingestJob.getDetectedHeader())) {
            throw new IdentityIngestException("Incorrect file format for accuracy evaluation");
        }

        // Only the extension decides the type; anything outside DelimitedParser's delimited types
        // throws IdentityDocumentTypeDetectionException.
        FileType fileType = AbstractParser.guessFileTypeFromExtension(ingestJob.getFileName());
        if (!DelimitedParser.DELIMITED_FILE_TYPES.contains(fileType)) {
            throw new IdentityDocumentTypeDetectionException("Unsupported file type. Batch search only supports TSV and CSV. Received: " + fileType);
        }

        DelimitedParser fileParser =  new DelimitedParser(() -> new FileInputStream(ingestJob.getPath().toFile()),  fileType, null);
        List<EvaluateAccuracyFileItems> fields = new ArrayList<>();
        EvaluateAccuracyFileItems record;
        List<Map<String,Object>> rows = fileParser.getRecords().collect(Collectors.toList());
        int recordNumber = 0;

        for (Map<String, Object> row : rows) {
            // Empty rows are counted and then uncounted so record ids stay contiguous: rows A,
            // empty, B get ids 1 and 2, and recordNumber ends at 2.
            recordNumber = recordNumber + 1;
            if (AbstractParser.isRecordEmpty(row)) {
                recordNumber = recordNumber - 1;
                continue;
            }
            record = EvaluateAccuracyFileItems.builder()
                    .ingestJobId(String.valueOf(ingestJob.getId()))
                    .build();
            record.setId(recordNumber);
            for (Map.Entry<String, Object> entry: row.entrySet()) {
                // An empty NAME1, NAME2 or MATCH value throws here and fails the whole file, not
                // just that row.
                updateRecordFromEntry(record, entry);
            }
            // Also covers files that have no ENTITY_TYPE column.
            if (null == record.getEntityType()) {
                record.setEntityType(EntityTypeEnum.NONE);
            }
            fields.add(record);
        }

        Document document = Document.builder()
                .serverId(ingestJob.getServerId())
                .filename(ingestJob.getFileName())
                .documentText(OBJECT_MAPPER.writeValueAsString(fields))
                .isStructured(true)
                .ingestJobId(ingestJob.getJobId())
                .documentTypeName("EVALUATE")
                .build();
        // The empty-file check runs before indexing, so an all-empty file creates no EVALUATE
        // document.
        if (recordNumber == 0) {
            throw new IdentityIngestException("The file is empty");
        }
        // The id from the data service goes into the stats so processIngestJobItem can save it as
        // the item's docId.
        String indexedDocId = indexDocument(document);
        document.setDocumentId(indexedDocId);
        document.setIngestJobId(ingestJob.getJobId());

        ingestResult.setDocId(Optional.ofNullable(indexedDocId));
        ingestResult.setNumNew(recordNumber);
        ingestResult.setNumDuplicate(recordNumber);
        ingestResult.setNumLinked(recordNumber);
        ingestResult.setNumEntities(recordNumber);
        ingestResult.setStatus(IngestStatusEnum.SUCCESSFUL);
        return ingestResult;
    }

    /**
     * Upper-cases the column name, rejects empty required values and copies one column into the
     * record; columns outside the known set are ignored.
     */
    private static void updateRecordFromEntry(EvaluateAccuracyFileItems record, Map.Entry<String, Object> entry) throws IdentityIngestException {
        String stringValue = entry.getValue().toString();
        String uppercaseKey = entry.getKey().toUpperCase();
        if (StringUtils.isEmpty(stringValue)) {
            switch (uppercaseKey) {
                case NAME1:
                case NAME2:
                case MATCH:
                    throw new IdentityIngestException(uppercaseKey + " field cannot be empty");
                // An empty ENTITY_TYPE becomes NONE, and the second switch then leaves it as is.
                case ENTITYTYPE:
                    record.setEntityType(EntityTypeEnum.NONE);
                    break;
            }
        }
        switch (uppercaseKey) {
            case NAME1:
                record.setFirstName(stringValue);
                break;
            case NAME1LANG:
                record.setFirstLang(stringValue);
                break;
            case NAME2:
                record.setSecondName(stringValue);
                break;
            case NAME2LANG:
                record.setSecondLang(stringValue);
                break;
            case ENTITYTYPE:
                if (!StringUtils.isEmpty(stringValue)) {
                    // The raw value must exactly match an EntityTypeEnum constant name; otherwise
                    // valueOf throws IllegalArgumentException, which fails the item through
                    // processIngestJobItem's RuntimeException catch.
                    record.setEntityType(EntityTypeEnum.valueOf(entry.getValue().toString()));
                }
                break;
            case MATCH:
                // Only "Y" in either case after trimming counts as a match, e.g. " y " gives true
                // while "yes" or "1" give false.
                record.setMatch("Y".equalsIgnoreCase(entry.getValue().toString().trim()));
                break;
            default:
                // Ignore any extraneous columns and do not set any additional fields
                break;
        }
    }

    /**
     * Every detected header, upper-cased, must be one of the six known columns, and NAME1, NAME2
     * and MATCH must each be in the detected list; e.g. NAME1, NAME2, MATCH passes, while an extra
     * SCORE column fails.
     */
    private static boolean checkHeadersForEvaluate (List<String> detectedHeader) {
        // List of headers supported and/or required for evaluation of the batch
        Set<String> definedHeaders = Sets.newHashSet(NAME1, NAME1LANG, NAME2, NAME2LANG, ENTITYTYPE, MATCH);
        Set<String> requiredHeaders = Sets.newHashSet(NAME1, NAME2, MATCH);

        for (String header: detectedHeader) {
            if (!definedHeaders.contains(header.toUpperCase())) {
                return false;
            }
        }
        for (String requiredHeader: requiredHeaders) {
            if (!detectedHeader.contains(requiredHeader)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when each value's text equals its key ignoring case, e.g. {name: "NAME"}; an empty
     * map also returns true, so empty rows are dropped along with headers.
     */
    private static boolean isStructuredEntryAHeader(Map<String, Object> record) {
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            if (!entry.getValue().toString().equalsIgnoreCase(entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Success counts are rows minus reported failures, e.g. 100 rows with 3 failures give numNew
     * and numEntities of 97. If every row fails, the stats are FAILED but keep the failure list.
     * An ingest or IO exception gives FAILED stats with no failures, and both callers in this
     * class hold the static lock.
     */
    public IngestStats ingestBulkRecordsForIndex(List<Map<String, Object>> elements, Index index, String docId, String filename , Long jobItemId) throws IdentityException {
        try {
            List<IngestRecordFailure> failureList = addBulkEntitiesForIndex(elements, index, jobItemId);
            if((elements.size()- failureList.size()) == 0){
                return new IngestStats(IngestStatusEnum.FAILED, 0, 0, 0, 0, Collections.emptySet(), failureList, Optional.of(docId));
            }
            return IngestStats.builder().numNew( elements.size()- failureList.size())
                    .numEntities(elements.size()- failureList.size())
                    .clusterIds(Collections.emptySet())
                    .failures(new ArrayList<>(failureList))
                    .status(IngestStatusEnum.SUCCESSFUL)
                    .build();
        } catch (IdentityIngestException | IOException ex) {
            log.error("Failed to process in file " + filename, ex);
            return new IngestStats(IngestStatusEnum.FAILED, 0, 0, 0, 0, Collections.emptySet(), Collections.emptyList(), Optional.of(docId));
        }
    }

    /**
     * Looks up the target server from the index; the bulk action returns the rows it could not
     * create.
     */
    private List<IngestRecordFailure> addBulkEntitiesForIndex(List<Map<String, Object>> elements, Index index, Long jobItemId) throws IdentityIngestException, IOException {
        final Server server = repositoryService.getServerById(index.getServerId());

        CreateBulkDocumentsAction result = CreateBulkDocumentsAction.submit(dataClientService,
                repositoryService, server, elements, index, jobItemId);

        return result.getFailureList();
    }

    /**
     * Writes the document's fields, each converted to a string, to "documentindex" on the
     * document's server and returns the resulting id; used for INGEST-FAIL and EVALUATE documents.
     */
    public String indexDocument(Document document) throws IOException {
        Map<String, String> source = new HashMap<>();

        final Server server = repositoryService.getServerById(document.getServerId());

        source.put("data", document.getDocumentText());
        source.put("filename", document.getFilename());
        source.put("serverId", String.valueOf(document.getServerId()));
        source.put("documentTypeName", document.getDocumentTypeName());
        source.put("isStructured", String.valueOf(document.isStructured()));
        source.put("ingestJobId", document.getIngestJobId());

        UpdateOrCreateDocumentAction result = UpdateOrCreateDocumentAction.submit(
                dataClientService,
                server,
                "documentindex",
                source,
                true, null);

        return result.getDocumentId();
    }
}
