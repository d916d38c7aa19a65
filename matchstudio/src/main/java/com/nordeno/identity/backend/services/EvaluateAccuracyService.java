package com.nordeno.identity.backend.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.nordeno.identity.backend.callables.AccuracyScoreTask;
import com.nordeno.identity.backend.callables.ClassificationSummary;
import com.nordeno.identity.backend.callables.RNIPairwiseTask;
import com.nordeno.identity.backend.utils.MathUtils;
import com.nordeno.identity.common.beans.rest.EvaluateAccuracyRB;
import com.nordeno.identity.common.enums.EntityTypeResponseEnum;
import com.nordeno.identity.common.enums.EvaluateStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityEvaluationNotFoundException;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.common.exceptions.IngestJobItemNotFoundException;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.exceptions.MatchStudioEvaluationErrorException;
import com.nordeno.identity.common.model.CsvContent;
import com.nordeno.identity.common.model.Document;
import com.nordeno.identity.common.model.EvaluateAccuracy;
import com.nordeno.identity.common.model.EvaluateAccuracyClassification;
import com.nordeno.identity.common.model.EvaluateAccuracyFileItems;
import com.nordeno.identity.common.model.EvaluateAccuracyScore;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.model.MatchConfiguration;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.documents.DeleteDocumentAction;
import com.nordeno.identity.data.actions.documents.GetDocumentAction;
import com.nordeno.identity.data.actions.documents.UpdateOrCreateDocumentAction;
import com.nordeno.identity.data.actions.servers.PingHostAction;
import com.nordeno.identity.data.entities.EvaluateAccuracyEntity;
import com.nordeno.identity.data.repositories.EvaluateAccuracyRepository;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for the evaluate accuracy functionality
 */
@Slf4j
@Service
public class EvaluateAccuracyService extends CSVFileOperations {
  /**
   * Message for the IdentityRuntimeException raised when a stored accuracy-score JSON string
   * cannot be parsed while converting entities; one bad row aborts the whole listing.
   */
  public static final String ISSUE_PROCESSING_ACCURACIES = "Issue processing the accuracies";
  /**
   * Message used when the pairwise tasks in performEvaluation are interrupted or one of them
   * fails; the task's own exception is logged and not attached as a cause.
   */
  public static final String ERROR_CALCULATING_RNI_SCORES = "Error calculating Match scores";
  /**
   * Message used when the ingest job item behind an evaluation's file id cannot be found.
   */
  public static final String INCORRECT_FILE_ID = "Incorrect file ID";
  /**
   * Shared mapper for the accuracy-score JSON kept in the entity's accuracyScores column; the
   * instance mapper below parses the file items instead.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  /**
   * Orders scores by entity type, in the enum's declaration order, then by ascending threshold;
   * this is the order of every returned list and of both CSV exports.
   */
  private static final Comparator<EvaluateAccuracyScore> COMPARE_BY_TYPE_AND_THRESHOLD =
      Comparator.comparing(
              EvaluateAccuracyScore::getEntityType)
          .thenComparing(EvaluateAccuracyScore::getThreshold);
  /**
   * Ascending by F1, then by threshold, so after sorting the last element holds the highest F1
   * and, among equal F1 values, the highest threshold. Double.compare ranks NaN above every
   * number, so without the NaN-to-zero step in filterAccuracyScoresByMaxF1 a NaN F1 would be
   * picked as the maximum.
   */
  private static final Comparator<EvaluateAccuracyScore> COMPARE_BY_F_1_AND_THRESHOLD =
      Comparator.comparingDouble(
              EvaluateAccuracyScore::getF1Score)
          .thenComparingDouble(EvaluateAccuracyScore::getThreshold);
  /**
   * Threshold range and step passed unchanged to every RNIPairwiseTask; the defaults are 0.50,
   * 1.00 and 0.01.
   */
  @Value("${evaluate.accuracy.threshold-start:0.50}")
  private double thresholdStart;
  @Value("${evaluate.accuracy.threshold-end:1.00}")
  private double thresholdEnd;
  @Value("${evaluate.accuracy.threshold-increment:0.01}")
  private double thresholdIncrement;
  /**
   * Thread count of each fixed pool built by the evaluation methods; every call creates and shuts
   * down its own pool, so concurrent evaluations do not share threads.
   */
  @Value("${evaluate.thread.pool-size:4}")
  private int poolSize;
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * processAccuracyEvaluationCalculationJob and performEvaluation load their data through
   * repositoryService, while the read, export and delete methods go through the repository and the
   * ingest-job and match-configuration services.
   */
  private EvaluateAccuracyRepository evaluateAccuracyRepository;
  private IngestJobService ingestJobService;
  private MatchConfigurationService matchConfigurationService;
  private DocumentService documentService;
  private DataClientService dataClientService;
  private RepositoryService repositoryService;

  /**
   * Constructor of EvaluateAccuracyService
   *
   * @param evaluateAccuracyRepository the evaluateAccuracy's repository
   * @param ingestJobService IngestJobService
   * @param matchConfigurationService MatchConfigurationService
   * @param documentService Service to handle document functions
   * @param repositoryService for managing data
   * @param dataClientService DataClient
   */
  @Autowired
  public EvaluateAccuracyService(
      EvaluateAccuracyRepository evaluateAccuracyRepository,
      IngestJobService ingestJobService,
      MatchConfigurationService matchConfigurationService,
      DocumentService documentService,
      RepositoryService repositoryService,
      DataClientService dataClientService
  ) {
    this.evaluateAccuracyRepository = evaluateAccuracyRepository;
    this.ingestJobService = ingestJobService;
    this.matchConfigurationService = matchConfigurationService;
    this.documentService = documentService;
    this.dataClientService = dataClientService;
    this.repositoryService = repositoryService;
  }

  /**
   * Create an evaluate accuracy object, then persist it
   *
   * @param evaluateAccuracy the evaluate accuracy object
   * @return created evaluate accuracy instance
   */
  public EvaluateAccuracy createEvaluateAccuracyJob(EvaluateAccuracy evaluateAccuracy) throws IOException,
      IdentityException {
    // Both lookups run before anything is saved, so a lookup that throws stops the job from being
    // created.
    IngestJobItem ingestJobItem = ingestJobService.findIngestJobItem(evaluateAccuracy.getFileId());
    MatchConfiguration matchConfiguration =
        matchConfigurationService.getMatchConfigurationById(
            evaluateAccuracy.getConfigurationId(), false
        );
    // The names are not entity columns (fromEvaluateAccuracy does not map them), so readers such
    // as getEvaluateAccuracyRBs look them up again. Progress starts at 0, and the total comes from
    // the item's numNew count, which processAccuracyEvaluationCalculationJob later replaces with
    // numEntities.
    evaluateAccuracy.setFileName(ingestJobItem.getFileName());
    evaluateAccuracy.setConfigurationName(matchConfiguration.getMatchConfigurationName());
    evaluateAccuracy.setRecordsProcessed(0);
    evaluateAccuracy.setTotalRecords(ingestJobItem.getNumNew());
    // The result is rebuilt from the entity returned by save, so it carries the stored id and the
    // scores as parsed back from JSON.
    return fromEvaluateAccuracyEntity(
        evaluateAccuracyRepository.save(
            fromEvaluateAccuracy(evaluateAccuracy)
        )
    );
  }

  /**
   * Returns all evaluateAccuracies
   *
   * @return list EvaluateAccuracyRB
   */
  public List<EvaluateAccuracyRB> getAllEvaluations() {
    // Loads every stored evaluation regardless of server or project and reduces each one to its
    // best F1 score per entity type.
    return getEvaluateAccuracyRBs(evaluateAccuracyRepository.findAll());
  }

  /**
   * Returns all evaluateAccuracies by server id
   *
   * @param serverId the server id
   * @return list EvaluateAccuracyRB
   */
  public List<EvaluateAccuracyRB> getAllEvaluationsByServerId(Long serverId) {
    return getEvaluateAccuracyRBs(
        evaluateAccuracyRepository.findAllByServerId(
            serverId
        )
    );
  }

  /**
   * Same as getAllEvaluationsByServerId, but for the evaluations of one project.
   */
  public List<EvaluateAccuracyRB> getAllEvaluationsByProjectId(Long projectId) {
    return getEvaluateAccuracyRBs(
        evaluateAccuracyRepository.findAllByProjectId(
            projectId
        )
    );
  }

  /**
   * Works in two passes. Every entity is converted first, so one unparsable score string throws
   * IdentityRuntimeException before any lookup runs. Each record then gets its file and
   * configuration names, keeps only the highest-F1 score per entity type, and is sorted by type
   * and threshold before becoming an EvaluateAccuracyRB. A failed lookup ends the whole listing,
   * not just that record.
   */
  private List<EvaluateAccuracyRB> getEvaluateAccuracyRBs(Iterable<EvaluateAccuracyEntity> evaluateAccuracyIter) {
    List<EvaluateAccuracy> evaluateAccuracies = new ArrayList<>();
    List<EvaluateAccuracyRB> evaluateAccuracyRBs = new ArrayList<>();
    evaluateAccuracyIter.forEach(
        evaluateAccuracyEntity -> {
          try {
            evaluateAccuracies.add(fromEvaluateAccuracyEntity(evaluateAccuracyEntity));
          } catch (IOException e) {
            throw new IdentityRuntimeException(
                ISSUE_PROCESSING_ACCURACIES, e
            );
          }
        }
    );
    evaluateAccuracies.forEach(
        evaluateAccuracy -> {
          try {
            IngestJobItem ingestJobItem =
                ingestJobService.findIngestJobItem(evaluateAccuracy.getFileId());
            MatchConfiguration matchConfiguration =
                matchConfigurationService.getMatchConfigurationById(
                    evaluateAccuracy.getConfigurationId(), false
                );
            evaluateAccuracy.setFileName(ingestJobItem.getFileName());
            evaluateAccuracy.setConfigurationName(matchConfiguration.getMatchConfigurationName());
            // A record with no stored scores keeps a null list and skips both filtering and
            // sorting.
            if (evaluateAccuracy.getAccuracyScores() != null) {
              evaluateAccuracy.setAccuracyScores(
                  filterAccuracyScoresByMaxF1(
                      evaluateAccuracy.getAccuracyScores()
                  )
              );
              // Filtering has already left at most one score per entity type, so this sort only
              // puts the types in enum order.
              evaluateAccuracy.setAccuracyScores(
                  evaluateAccuracy.getAccuracyScores()
                      .stream()
                      .sorted(
                          COMPARE_BY_TYPE_AND_THRESHOLD
                      )
                      .collect(
                          Collectors.toList()
                      )
              );
            }
            evaluateAccuracyRBs.add(EvaluateAccuracyRB.fromEvaluateAccuracy(evaluateAccuracy));
          } catch (IngestJobItemNotFoundException e) {
            // The lambda cannot throw checked exceptions, so each failure is rethrown as the
            // unchecked IdentityEvaluationNotFoundException, with a different message per cause.
            throw new IdentityEvaluationNotFoundException(INCORRECT_FILE_ID, e);
          } catch (IOException e) {
            throw new IdentityEvaluationNotFoundException("Incorrect Configuration ID", e);
          } catch (IdentityException e) {
            throw new IdentityEvaluationNotFoundException("Issue getting all the evaluations.", e);
          }
        }
    );
    return evaluateAccuracyRBs;
  }

  /**
   * Perform the evaluate accuracy job
   *
   * @param evaluateAccuracyId id of the evaluate accuracy job
   * @throws IdentityException Exception
   */
  @Async("taskExecutor")
  public void performEvaluation(@NonNull final Long evaluateAccuracyId)
      throws IdentityException, IOException {
    // Loaded with all set to false, but the run replaces the scores anyway; the load also fails if
    // the file or configuration lookup fails.
    EvaluateAccuracy evaluateAccuracy = getEvaluationById(evaluateAccuracyId, false);
    // Only a SUCCESS status blocks a rerun, so a FAILED or any other status is evaluated again.
    // Because the method is @Async with a void return, this exception reaches Spring's async
    // uncaught-exception handler, not the caller.
    if (evaluateAccuracy.getStatus() == EvaluateStatusEnum.SUCCESS) {
      throw new MatchStudioEvaluationErrorException(
          "Evaluation already done for Evaluation ID : "
              + evaluateAccuracyId
      );
    }
    // The configuration's last-run date is updated before the calculation, so it moves forward
    // even when the evaluation then fails.
    matchConfigurationService.updateLastRunDate(evaluateAccuracy.getConfigurationId());
    processAccuracyEvaluationJob(evaluateAccuracy);
  }

  /**
   * Logs the job id and delegates; status handling and saving happen in
   * processAccuracyEvaluationCalculationJob.
   */
  public void processAccuracyEvaluationJob(EvaluateAccuracy evaluateAccuracy)
      throws JsonProcessingException {
    log.info("Consuming accuracy Job ID={}", evaluateAccuracy.getId());

    processAccuracyEvaluationCalculationJob(
        evaluateAccuracy
    );
  }

  /**
   * Every outcome ends in saveEvaluateAccuracy. On success, the reloaded record returned by
   * performEvaluation is saved as SUCCESS; on any caught failure, the caller's copy is saved as
   * FAILED. An InterruptedException also restores the thread's interrupt flag so the executor
   * running this job can still see it.
   */
  public void processAccuracyEvaluationCalculationJob(EvaluateAccuracy evaluateAccuracy)
      throws JsonProcessingException {
    try {
      Server server = repositoryService.getServerById(evaluateAccuracy.getServerId());
      MatchConfiguration matchConfiguration = repositoryService.getMatchConfigurationById(
          evaluateAccuracy.getConfigurationId()
      );

      // The ingest item supplies the id of the index document that holds the file items, and its
      // numEntities count becomes the total record count.
      IngestJobItem ingestJobItem = repositoryService.getIngestJobItemById(evaluateAccuracy.getFileId());
      List<EvaluateAccuracyFileItems> fileItems = getFileItemsForDocument(ingestJobItem.getDocId(), server);

      evaluateAccuracy.setTotalRecords(ingestJobItem.getNumEntities());
      evaluateAccuracy = performEvaluation(
          fileItems,
          evaluateAccuracy,
          matchConfiguration.getParameterUniverseName()
      );

      // Reached only when performEvaluation returned normally, since any exception skips straight
      // to a catch.
      evaluateAccuracy.setStatus(EvaluateStatusEnum.SUCCESS);
    } catch (InterruptedException e) {
      log.error("Thread interrupted: " + e.getMessage(), e);
      evaluateAccuracy.setStatus(EvaluateStatusEnum.FAILED);
      Thread.currentThread().interrupt();
    } catch (IdentityException | IOException | RuntimeException exception) {
      log.error(exception.getMessage(), exception);
      evaluateAccuracy.setStatus(EvaluateStatusEnum.FAILED);
    }

    repositoryService.saveEvaluateAccuracy(evaluateAccuracy);
  }

  /**
   * Reads the document with the given id from the documentindex index. Its data field must be a
   * string holding a JSON array of file items; otherwise the cast or the Jackson parse throws.
   */
  public List<EvaluateAccuracyFileItems> getFileItemsForDocument(String documentId, Server server) throws IOException {
    GetDocumentAction result = GetDocumentAction.submit(dataClientService,
        server,
        "documentindex",
        documentId
    );

    String data = (String) result.getSource().get("data");
    return mapper.readValue(data, new TypeReference<List<EvaluateAccuracyFileItems>>() {
    });
  }

  /**
   * Perform accuracy evaluation and index the resulting classifications
   *
   * @param evaluateAccuracy evaluate accuracy object
   * @throws IOException io exception
   */
  public EvaluateAccuracy performEvaluation(
      List<EvaluateAccuracyFileItems> fileItems,
      EvaluateAccuracy evaluateAccuracy,
      String parameterUniverseName
  ) throws IOException, InterruptedException {
    // The server is loaded once and shared by all tasks and by the final indexing.
    Server server =
        repositoryService.getServerById(
            evaluateAccuracy.getServerId()
        );
    // Status stays "failed" until the evaluation has completed
    evaluateAccuracy.setStatus(EvaluateStatusEnum.FAILED);

    List<EvaluateAccuracyClassification> classificationList = new ArrayList<>();

    // One counter starting at 1, the total item count, the same evaluateAccuracy object and the
    // repositoryService are shared by every task; the tasks run concurrently, hence the
    // AtomicInteger.
    AtomicInteger count = new AtomicInteger(1);
    // With poolSize 4 and 10 file items, 10 tasks are queued and at most 4 run at once; an empty
    // item list creates no tasks and ends with an empty classification list.
    ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
    List<RNIPairwiseTask> callables = new ArrayList<>();
    for (EvaluateAccuracyFileItems fileItem : fileItems) {
      RNIPairwiseTask callable = new RNIPairwiseTask(
          fileItem,
          fileItems.size(),
          server,
          thresholdStart,
          thresholdEnd,
          thresholdIncrement,
          parameterUniverseName,
          count,
          evaluateAccuracy,
          repositoryService
      );
      callables.add(callable);

    }

    List<Future<EvaluateAccuracyClassification>> futures;
    try {
      // invokeAll blocks until every task has finished and returns the futures in the order of
      // callables, so classificationList ends up in the same order as fileItems.
      futures = executorService.invokeAll(callables);
    } catch (InterruptedException exception) {
      exception.printStackTrace();
      log.error(exception.getMessage());
      Thread.currentThread().interrupt();
      throw new IdentityEvaluationNotFoundException(ERROR_CALCULATING_RNI_SCORES);
    }

    executorService.shutdown();
    // Each get returns at once because invokeAll has already waited; the first failed task becomes
    // IdentityEvaluationNotFoundException and the remaining results are dropped.
    for (Future<EvaluateAccuracyClassification> future : futures) {
      try {
        classificationList.add(future.get());
      } catch (InterruptedException exception) {
        exception.printStackTrace();
        log.error(exception.getMessage());
        Thread.currentThread().interrupt();
        throw new IdentityEvaluationNotFoundException(ERROR_CALCULATING_RNI_SCORES);
      } catch (ExecutionException exception) {
        exception.printStackTrace();
        log.error(exception.getMessage());
        throw new IdentityEvaluationNotFoundException(ERROR_CALCULATING_RNI_SCORES);
      }
    }
    executorService.shutdown();

    // block until submitted tasks completed, with a timeout of 10 seconds
    if (!executorService.awaitTermination(10L, TimeUnit.SECONDS)) {
      // Reached only if the pool has not terminated within 10 seconds after all futures were read.
      throw new MatchStudioEvaluationErrorException("Accuracy Evaluation: executor service failed to shut down");
    }

    // retrieve evaluate accuracy by id, the evaluate accuracy object could have been updated by the tasks
    evaluateAccuracy =
        repositoryService.getEvaluateAccuracy(evaluateAccuracy.getId());

    // The scores and the classification document id are set on the reloaded copy, and that copy is
    // what the caller saves.
    evaluateAccuracy.setAccuracyScores(
        evaluateAccuracyScores(fileItems, classificationList)
    );
    // The whole classification list is serialised into one JSON string and indexed as a single
    // document. Its document id is stored as evaluationId, which generateCsvContent and the delete
    // methods later use to find it.
    ObjectWriter objectWriter = new ObjectMapper().writer();
    evaluateAccuracy.setEvaluationId(
        indexClassification(
            server,
            evaluateAccuracy.getId(),
            objectWriter.writeValueAsString(classificationList)
        )
    );
    return evaluateAccuracy;
  }

  /**
   * Writes a document to the classifications index, with the JSON text under data and the
   * evaluation id as a string; a null evalId is stored as the text null. Returns the document id
   * reported by the action.
   */
  public String indexClassification(
      Server server,
      Long evalId,
      String text
  ) throws IOException {
    Map<String, String> source = new HashMap<>();
    source.put("data", text);
    source.put("evaluationId", String.valueOf(evalId));
    UpdateOrCreateDocumentAction result =
        UpdateOrCreateDocumentAction.submit(dataClientService,
            server,
            "classifications",
            source,
            true,
            null
        );
    return result.getDocumentId();
  }

  /**
   * Compare matched with ingested output for each file and return the accuracy scores
   * built from the counts i.e. TP, FP, TN and FN
   *
   * @param evaluateAccuracyFileItems List of evaluate accuracy file items
   * @throws IOException io exception
   */
  private List<EvaluateAccuracyScore> evaluateAccuracyScores(
      List<EvaluateAccuracyFileItems> evaluateAccuracyFileItems,
      List<EvaluateAccuracyClassification> classificationList
  ) throws IOException,
      InterruptedException {

    // A pool of poolSize threads runs the single AccuracyScoreTask; calling shutdown right after
    // submit lets the queued task finish while accepting no more work.
    ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
    AccuracyScoreTask callable = new AccuracyScoreTask(evaluateAccuracyFileItems, classificationList);
    Future<ClassificationSummary> future = executorService.submit(callable);
    executorService.shutdown();
    ClassificationSummary summary;
    try {
      // Blocks until the summary is ready; an interrupt or a task failure becomes
      // IdentityEvaluationNotFoundException, with only the message logged.
      summary = future.get();
    } catch (InterruptedException exception) {
      log.error(exception.getMessage());
      Thread.currentThread().interrupt();
      throw new IdentityEvaluationNotFoundException("Error calculating accuracies");
    } catch (ExecutionException exception) {
      log.error(exception.getMessage());
      throw new IdentityEvaluationNotFoundException("Error calculating accuracies");
    }
    executorService.shutdown();

    // block until submitted tasks completed, with a timeout of 10 seconds
    if (!executorService.awaitTermination(10L, TimeUnit.SECONDS)) {
      throw new MatchStudioEvaluationErrorException("Accuracy Evaluation: executor service failed to shut down");
    }

    // The returned list is stored on the record, and the read methods later filter, sort and round
    // it.
    return summary.calculateAccuracy();

  }

  /**
   * Get an evaluate accuracy by id
   *
   * @param evaluateAccuracyId the id
   * @return the EvaluateAccuracy object
   */
  public EvaluateAccuracy getEvaluationById(Long evaluateAccuracyId, boolean all) throws IdentityException,
      IOException {
    // An unknown id throws a bare IdentityException, and the file and configuration lookups that
    // follow must also succeed.
    EvaluateAccuracyEntity evaluateAccuracyEntity =
        evaluateAccuracyRepository.findById(evaluateAccuracyId)
            .orElseThrow(IdentityException::new);
    EvaluateAccuracy evaluateAccuracy = fromEvaluateAccuracyEntity(evaluateAccuracyEntity);
    IngestJobItem ingestJobItem =
        ingestJobService.findIngestJobItem(evaluateAccuracy.getFileId());
    MatchConfiguration matchConfiguration = matchConfigurationService
        .getMatchConfigurationById(evaluateAccuracy.getConfigurationId(), false);
    evaluateAccuracy.setFileName(ingestJobItem.getFileName());
    evaluateAccuracy.setConfigurationName(matchConfiguration.getMatchConfigurationName());
    // With all false, each entity type keeps only its best-F1 score; with all true, every
    // threshold is returned.
    if (!all && evaluateAccuracy.getAccuracyScores() != null) {
      evaluateAccuracy.setAccuracyScores(
          filterAccuracyScoresByMaxF1(
              evaluateAccuracy.getAccuracyScores()
          )
      );
    }
    if (evaluateAccuracy.getAccuracyScores() != null) {
      evaluateAccuracy.setAccuracyScores(
          evaluateAccuracy.getAccuracyScores()
              .stream()
              .sorted(
                  COMPARE_BY_TYPE_AND_THRESHOLD
              )
              .collect(
                  Collectors.toList()
              )
      );

      // F1, precision and recall are rounded to two places, so 0.8367 becomes 0.84, and the score
      // objects are changed in place. NaN values are skipped because a BigDecimal built from the
      // text NaN throws NumberFormatException. A NaN F1 can remain only when all is true, since
      // filterAccuracyScoresByMaxF1 replaces it with 0.
      evaluateAccuracy.setAccuracyScores(
          evaluateAccuracy.getAccuracyScores()
              .stream()
              .map(
                  evaluateAccuracyScore -> {
                    if (!Double.isNaN(evaluateAccuracyScore.getF1Score())) {
                      evaluateAccuracyScore.setF1Score(
                          round(evaluateAccuracyScore.getF1Score())
                      );
                    }
                    if (!Double.isNaN(
                        evaluateAccuracyScore.getPrecision()
                    )) {
                      evaluateAccuracyScore.setPrecision(
                          round(evaluateAccuracyScore.getPrecision())
                      );
                    }
                    if (!Double.isNaN(
                        evaluateAccuracyScore.getRecall()
                    )) {
                      evaluateAccuracyScore.setRecall(
                          round(evaluateAccuracyScore.getRecall())
                      );
                    }
                    return evaluateAccuracyScore;
                  }
              )
              .collect(
                  Collectors.toList()
              )
      );
    }
    return evaluateAccuracy;
  }

  /**
   * Get evaluate accuracy objects by file Id
   *
   * @param fileId the file id
   * @return list EvaluateAccuracyRB
   */
  public List<EvaluateAccuracyRB> getAllEvaluationsByFileId(long fileId, double accuracyScore) {
    // Unlike getEvaluationById, this path does not round values. A positive accuracyScore keeps
    // only the scores at that threshold; zero or a negative value keeps the best F1 per entity
    // type.
    List<EvaluateAccuracy> evaluateAccuracies = new ArrayList<>();
    List<EvaluateAccuracyRB> evaluateAccuracyRBs = new ArrayList<>();
    try {
      // The ingest item is looked up once for the whole list, since every record shares this file
      // id; if it is missing, the method throws INCORRECT_FILE_ID before loading any record.
      IngestJobItem ingestJobItem =
          ingestJobService.findIngestJobItem(fileId);
      evaluateAccuracyRepository.findAllByFileId(fileId).forEach(
          evaluateAccuracyEntity -> {
            try {
              evaluateAccuracies.add(
                  fromEvaluateAccuracyEntity(evaluateAccuracyEntity)
              );
            } catch (IOException e) {
              throw new IdentityRuntimeException(
                  ISSUE_PROCESSING_ACCURACIES, e
              );
            }
          }
      );
      evaluateAccuracies.forEach(
          evaluateAccuracy -> {
            evaluateAccuracy.setFileName(ingestJobItem.getFileName());
            if (evaluateAccuracy.getAccuracyScores() != null) {
              // For example, accuracyScore 0.75 keeps each score whose threshold matches 0.75
              // under MathUtils.equalsDouble, which may be none and leave an empty list.
              if (accuracyScore > 0) {
                evaluateAccuracy.setAccuracyScores(
                    filterAccuracyScoresByThreshold(
                        evaluateAccuracy.getAccuracyScores(),
                        accuracyScore
                    )
                );
              } else {
                evaluateAccuracy.setAccuracyScores(
                    filterAccuracyScoresByMaxF1(
                        evaluateAccuracy.getAccuracyScores()
                    )
                );
              }
            }
            MatchConfiguration matchConfiguration;
            try {
              // A failed configuration lookup aborts the whole list with
              // MatchConfigurationException, and the cause goes only to the info log.
              matchConfiguration = matchConfigurationService
                  .getMatchConfigurationById(evaluateAccuracy.getConfigurationId(), false);
            } catch (IdentityException | IOException e) {
              log.info(
                  "Issue retrieving parameter configuration",
                  e
              );
              throw new MatchConfigurationException(
                  "Issue retrieving parameter configuration."
              );
            }

            if (evaluateAccuracy.getAccuracyScores() != null) {
              evaluateAccuracy.setAccuracyScores(
                  evaluateAccuracy.getAccuracyScores()
                      .stream()
                      .sorted(
                          COMPARE_BY_TYPE_AND_THRESHOLD
                      )
                      .collect(
                          Collectors.toList()
                      )
              );
            }
            evaluateAccuracy.setConfigurationName(matchConfiguration.getMatchConfigurationName());
            evaluateAccuracyRBs.add(EvaluateAccuracyRB.fromEvaluateAccuracy(evaluateAccuracy));
          }
      );
      return evaluateAccuracyRBs;
    } catch (IngestJobItemNotFoundException e) {
      throw new IdentityEvaluationNotFoundException(INCORRECT_FILE_ID, e);
    }
  }

  /**
   * Get Evaluate Accuracy
   *
   * @param projectId          the project Id
   * @param fileId             the file id
   * @param configId           the configuration id
   * @return count of Evaluate Accuracy
   */
  public int getAllEvaluationsByFileIdAndConfigurationIdAndProjectId(
      Long projectId,
      Long fileId,
      Long configId
  ) {
    // Returns the number of evaluations that match all three ids, not the records themselves.
    return evaluateAccuracyRepository
        .countAllByProjectIdAndFileIdAndConfigurationId(
            projectId,
            fileId,
            configId
        );
  }

  /**
   * Filter the accuracy score object by threshold
   *
   * @param accuracyScores list of accuracy scores
   * @param threshold      the threshold value
   * @return filtered accuracy scores
   */
  private static List<EvaluateAccuracyScore> filterAccuracyScoresByThreshold(
      List<EvaluateAccuracyScore> accuracyScores, double threshold) {
    // Keeps the input order, and the result may be empty when no threshold matches.
    return accuracyScores.stream().filter(
        evaluateAccuracyScore -> MathUtils.equalsDouble(evaluateAccuracyScore.getThreshold(), threshold)
    ).collect(Collectors.toList());
  }

  /**
   * Keep, per entity type, the accuracy score with the maximum F1 score
   *
   * @param accuracyScores list of accuracy scores
   * @return filtered accuracy scores
   */
  private List<EvaluateAccuracyScore> filterAccuracyScoresByMaxF1(
      List<EvaluateAccuracyScore> accuracyScores
  ) {
    List<EvaluateAccuracyScore> result = new ArrayList<>();
    Map<EntityTypeResponseEnum, List<EvaluateAccuracyScore>> entityAccuracyMap =
        new EnumMap<>(EntityTypeResponseEnum.class);
    for (EvaluateAccuracyScore accuracyScore : accuracyScores) {
      List<EvaluateAccuracyScore> scores = new ArrayList<>();
      if (entityAccuracyMap.containsKey(accuracyScore.getEntityType())) {
        scores = entityAccuracyMap.get(accuracyScore.getEntityType());
        scores.add(accuracyScore);
        entityAccuracyMap.put(accuracyScore.getEntityType(), scores);
      } else {
        scores.add(accuracyScore);
        entityAccuracyMap.put(accuracyScore.getEntityType(), scores);
      }
    }

    entityAccuracyMap.forEach(
        (key, value) -> {
          value.forEach(
              score -> {
                // Writes 0.0 into the caller's score objects, so the NaN is gone from those
                // objects afterwards as well.
                if (Double.isNaN(score.getF1Score())) {
                  score.setF1Score(0.0D);
                }
              }
          );
          // sort the accuracy scores by F1 score and threshold
          value.sort(COMPARE_BY_F_1_AND_THRESHOLD);
          // Get the accuracy score with maximum F1 score
          result.add(value.get(value.size() - 1));
        }
    );
    return result;
  }

  /**
   * Get/Count evaluate accuracy by Configuration Id
   *
   * @param configurationId the configuration id
   * @return count of Evaluate Accuracy
   */
  public Long getCountOfEvaluationsByMatchConfigurationId(Long configurationId) {
    // Counts the stored evaluations for one configuration.
    return evaluateAccuracyRepository.countAllByConfigurationId(configurationId);
  }

  /**
   * Delete evaluate accuracy by evaluateAccuracyId
   *
   * @param evaluateAccuracyId Evaluate Accuracy Id
   */
  public void deleteEvaluateAccuracy(Long evaluateAccuracyId) {
    // Loads with all true so no scores are filtered, but the file and configuration must still
    // resolve. The classification document is removed first when an evaluationId exists, then the
    // row. If the document delete throws, the row is left in place and the error becomes
    // IdentityEvaluationNotFoundException.
    try {
      EvaluateAccuracy evaluateAccuracy = getEvaluationById(evaluateAccuracyId, true);
      if (!StringUtils.isEmpty(evaluateAccuracy.getEvaluationId())) {
        deleteClassificationsForEvaluation(evaluateAccuracy.getEvaluationId(), evaluateAccuracy.getServerId());
      }
      evaluateAccuracyRepository.deleteById(evaluateAccuracyId);
    } catch (IdentityException | IOException e) {
      throw new IdentityEvaluationNotFoundException("Incorrect evaluation ID", e);
    }
  }

  /**
   * Delete evaluate accuracy by File Id
   *
   * @param evaluateFileId Ingest Job Item
   */
  @Transactional
  public void deleteEvaluateAccuracyByFile(String evaluateFileId) {
    // Goes through getAllEvaluationsByFileId with accuracyScore 0, so the ingest item and every
    // configuration must resolve; a non-numeric id throws NumberFormatException. Classification
    // documents are deleted one by one, with empty ids skipped, before the rows are removed in one
    // repository call.
    List<EvaluateAccuracyRB> evaluateAccuracies = getAllEvaluationsByFileId(Long.parseLong(evaluateFileId), 0);
    evaluateAccuracies.forEach(
        evaluateAccuracyRB -> {
          try {
            deleteClassificationsForEvaluation(evaluateAccuracyRB.getEvaluationId(), evaluateAccuracyRB.getServerId());
          } catch (IOException e) {
            throw new IdentityEvaluationNotFoundException("Incorrect evaluation File ID", e);
          }
        }
    );
    evaluateAccuracyRepository.deleteAllByFileId(Long.parseLong(evaluateFileId));
  }

  /**
   * Returns all evaluateAccuracies of a match configuration
   *
   * @return list EvaluateAccuracy
   */
  public List<EvaluateAccuracy> getAllEvaluationsByMatchConfigurationId(
      Long matchConfigurationId
  ) {
    // Returns raw records with every stored score and no file or configuration names;
    // deleteEvaluateAccuracyByConfigId relies on it needing no lookups.
    List<EvaluateAccuracy> evaluateAccuracies = new ArrayList<>();
    evaluateAccuracyRepository.findAllByConfigurationId(
        matchConfigurationId
    ).forEach(
        evaluateAccuracyEntity -> {
          try {
            evaluateAccuracies.add(fromEvaluateAccuracyEntity(evaluateAccuracyEntity));
          } catch (IOException e) {
            throw new IdentityRuntimeException(
                ISSUE_PROCESSING_ACCURACIES, e
            );
          }
        }
    );
    return evaluateAccuracies;
  }

  /**
   * Delete evaluate accuracy by MatchConfigurationId
   *
   * @param matchConfigurationId The Match Configuration id
   */
  @Transactional
  public void deleteEvaluateAccuracyByConfigId(String matchConfigurationId) {
    // A non-numeric id throws NumberFormatException. Each record's classification document is
    // deleted, with empty evaluation ids skipped inside deleteClassificationsForEvaluation, before
    // all rows for the configuration are removed.
    List<EvaluateAccuracy> evaluateAccuracies = getAllEvaluationsByMatchConfigurationId(
        Long.parseLong(
            matchConfigurationId
        )
    );
    evaluateAccuracies.forEach(
        evaluateAccuracy -> {
          try {
            deleteClassificationsForEvaluation(evaluateAccuracy.getEvaluationId(), evaluateAccuracy.getServerId());
          } catch (IOException e) {
            throw new IdentityEvaluationNotFoundException("Incorrect evaluation File ID", e);
          }
        }
    );
    evaluateAccuracyRepository.deleteAllByConfigurationId(Long.parseLong(matchConfigurationId));
  }

  /**
   * Builds a summary CSV with one row per stored score, every threshold included, sorted by entity
   * type, then threshold. Values are written unrounded with String.valueOf, so a NaN appears as
   * NaN. Missing or empty scores throw MatchStudioEvaluationErrorException.
   */
  public CsvContent generateSummaryCsvContent(
      String evaluateAccuracyId
  ) throws IdentityException, IOException {
    EvaluateAccuracyEntity evaluateAccuracyEntity =
        evaluateAccuracyRepository.findById(Long.parseLong(evaluateAccuracyId))
            .orElseThrow(IdentityException::new);
    EvaluateAccuracy evaluateAccuracy = fromEvaluateAccuracyEntity(evaluateAccuracyEntity);
    IngestJobItem ingestJobItem =
        ingestJobService.findIngestJobItem(evaluateAccuracy.getFileId());
    MatchConfiguration matchConfiguration = matchConfigurationService
        .getMatchConfigurationById(evaluateAccuracy.getConfigurationId(), false);
    if (evaluateAccuracy.getAccuracyScores() != null && !evaluateAccuracy.getAccuracyScores().isEmpty()) {
      evaluateAccuracy.setAccuracyScores(
          evaluateAccuracy.getAccuracyScores()
              .stream()
              .sorted(
                  COMPARE_BY_TYPE_AND_THRESHOLD
              )
              .collect(
                  Collectors.toList()
              )
      );

      String csvFileHeader = generateCsvFileLine(getSummaryHeaders());

      StringBuilder summaryContent = new StringBuilder();

      for (EvaluateAccuracyScore score : evaluateAccuracy.getAccuracyScores()) {
        List<String> accuracySummary = new ArrayList<>();
        // Columns are written as entity type name, threshold, true positives, true negatives,
        // false positives, false negatives, precision, recall and F1.
        accuracySummary.add(score.getEntityType().getName());
        accuracySummary.add(String.valueOf(score.getThreshold()));
        accuracySummary.add(String.valueOf(score.getTotalTruePositive()));
        accuracySummary.add(String.valueOf(score.getTotalTrueNegative()));
        accuracySummary.add(String.valueOf(score.getTotalFalsePositive()));
        accuracySummary.add(String.valueOf(score.getTotalFalseNegative()));
        accuracySummary.add(String.valueOf(score.getPrecision()));
        accuracySummary.add(String.valueOf(score.getRecall()));
        accuracySummary.add(String.valueOf(score.getF1Score()));
        summaryContent.append(generateCsvFileLine(accuracySummary));
      }

      // For example, configuration Person Match and file people.csv give Person_Match_people.csv;
      // String.replace swaps every space, not only the first.
      return CsvContent
          .builder()
          .fileName(
              matchConfiguration
                  .getMatchConfigurationName()
                  .replace(
                      " ",
                      "_"
                  )
                  + "_"
                  + ingestJobItem.getFileName()
          )
          .fileContent(csvFileHeader + summaryContent).build();
    } else {
      throw new MatchStudioEvaluationErrorException("Accuracy evaluation is not complete.");
    }
  }

  /**
   * A null threshold and a null entity type export every classification of the evaluation.
   */
  public CsvContent generateDetailCsvContent(
      String evaluateAccuracyId
  ) throws IdentityException, IOException {
    return generateCsvContent(
        evaluateAccuracyId,
        null,
        null
    );
  }

  /**
   * The threshold arrives as text, is parsed in generateCsvContent, and is also put into the file
   * name as given.
   */
  public CsvContent generateDetailByThresholdAndEntityTypeCsvContent(
      String evaluateAccuracyId,
      String threshold,
      String entityType
  ) throws IdentityException, IOException {
    return generateCsvContent(
        evaluateAccuracyId,
        threshold,
        entityType
    );
  }

  /**
   * Loads the record, its ingest document and the classification list indexed under the record's
   * evaluationId, then builds the CSV text in a DetailDownloadTask on a single-thread executor and
   * waits for it.
   */
  private CsvContent generateCsvContent(
      String evaluateAccuracyId,
      String threshold,
      String entityType
  ) throws IdentityException, IOException {
    EvaluateAccuracyEntity evaluateAccuracyEntity =
        evaluateAccuracyRepository.findById(Long.parseLong(evaluateAccuracyId))
            .orElseThrow(IdentityException::new);
    EvaluateAccuracy evaluateAccuracy = fromEvaluateAccuracyEntity(evaluateAccuracyEntity);
    IngestJobItem ingestJobItem =
        ingestJobService.findIngestJobItem(evaluateAccuracy.getFileId());
    MatchConfiguration matchConfiguration = matchConfigurationService
        .getMatchConfigurationById(evaluateAccuracy.getConfigurationId(), false);
    Document document =
        documentService.getDocumentById(ingestJobItem.getDocId(), evaluateAccuracy.getServerId());

    List<EvaluateAccuracyClassification> classifications =
        documentService.getClassificationsForEvaluation(
            evaluateAccuracy.getEvaluationId(),
            evaluateAccuracy.getServerId()
        );

    // build the detail CSV content on a separate thread
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    // A null threshold exports every classification, and 0 is then only a placeholder. A
    // non-numeric threshold throws NumberFormatException here, before the task is submitted. A
    // null entity type exports the pairs of every type.
    DetailDownloadTask callable = new DetailDownloadTask(
        classifications,
        threshold != null,
        threshold == null ? 0 : Double.parseDouble(threshold),
        entityType,
        document
    );
    Future<String> future = executorService.submit(callable);
    executorService.shutdown();
    String results;
    try {
      // On interruption, the interrupt flag is restored; every failure is reported as
      // IdentityEvaluationNotFoundException with the same message.
      results = future.get();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IdentityEvaluationNotFoundException("Error calculating accuracies");
    } catch (ExecutionException | IdentityEvaluationNotFoundException ex) {
      throw new IdentityEvaluationNotFoundException("Error calculating accuracies");
    }
    // For example, configuration Person Match, threshold 0.75 and file people.csv give
    // Person_Match_threshold0.75_people.csv; without a threshold, the middle part is left out.
    String csvFilename = matchConfiguration
        .getMatchConfigurationName()
        .replace(
            " ",
            "_"
        );

    if (threshold != null) {
      csvFilename = csvFilename + "_threshold" + threshold;
    }
    csvFilename = csvFilename
        + "_"
        + ingestJobItem.getFileName();
    return CsvContent
        .builder()
        .fileName(csvFilename)
        .fileContent(results).build();
  }

  /**
   * Round a double value to 2 decimal places
   *
   * @param value the double
   * @return double value
   */
  private static double round(double value) {
    // Double.toString gives the shortest decimal form, so 0.675 rounds HALF_UP to 0.68, whereas a
    // BigDecimal built from the double itself would hold 0.67499... and give 0.67. NaN or infinite
    // input throws NumberFormatException.
    BigDecimal bd = new BigDecimal(Double.toString(value));
    bd = bd.setScale(2, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  /**
   * Copies the persistent fields one by one, and file and configuration names are not among them.
   * Scores are written as a JSON string only when the list is non-empty, so a null or empty list
   * leaves the column unset.
   */
  private EvaluateAccuracyEntity fromEvaluateAccuracy(EvaluateAccuracy evaluateAccuracy) throws JsonProcessingException {
    EvaluateAccuracyEntity evaluateAccuracyEntity = EvaluateAccuracyEntity.builder()
        .id(evaluateAccuracy.getId())
        .fileId(evaluateAccuracy.getFileId())
        .configurationId(evaluateAccuracy.getConfigurationId())
        .evalDate(evaluateAccuracy.getEvalDate())
        .status(evaluateAccuracy.getStatus())
        .recordsProcessed(evaluateAccuracy.getRecordsProcessed())
        .totalRecords(evaluateAccuracy.getTotalRecords())
        .evaluationId(evaluateAccuracy.getEvaluationId())
        .serverId(evaluateAccuracy.getServerId())
        .projectId(evaluateAccuracy.getProjectId())
        .build();

    if (evaluateAccuracy.getAccuracyScores() != null && !evaluateAccuracy.getAccuracyScores().isEmpty()) {
      evaluateAccuracyEntity.setAccuracyScores(
          OBJECT_MAPPER.writeValueAsString(
              evaluateAccuracy.getAccuracyScores()
          )
      );
    }

    return evaluateAccuracyEntity;
  }

  /**
   * Mirrors fromEvaluateAccuracy: the scores column is parsed into a list only when it is
   * non-empty, so a record saved with an empty list comes back with no scores set. Malformed JSON
   * throws an IOException, which the list methods wrap in IdentityRuntimeException.
   */
  private EvaluateAccuracy fromEvaluateAccuracyEntity(EvaluateAccuracyEntity evaluateAccuracyEntity) throws IOException {
    EvaluateAccuracy accuracy = EvaluateAccuracy.builder()
        .id(evaluateAccuracyEntity.getId())
        .fileId(evaluateAccuracyEntity.getFileId())
        .configurationId(evaluateAccuracyEntity.getConfigurationId())
        .evalDate(evaluateAccuracyEntity.getEvalDate())
        .status(evaluateAccuracyEntity.getStatus())
        .recordsProcessed(evaluateAccuracyEntity.getRecordsProcessed())
        .totalRecords(evaluateAccuracyEntity.getTotalRecords())
        .evaluationId(evaluateAccuracyEntity.getEvaluationId())
        .serverId(evaluateAccuracyEntity.getServerId())
        .projectId(evaluateAccuracyEntity.getProjectId())
        .build();

    if (!StringUtils.isEmpty(evaluateAccuracyEntity.getAccuracyScores())) {
      List<EvaluateAccuracyScore> scores = OBJECT_MAPPER.readValue(
          evaluateAccuracyEntity.getAccuracyScores(),
          new TypeReference<List<EvaluateAccuracyScore>>() {
          }
      );
      accuracy.setAccuracyScores(scores);
    }

    return accuracy;
  }

  /**
   * Does nothing when evaluationId is empty, and then the server is not pinged either. Otherwise,
   * the document is deleted from the classifications index only if the ping reports successful
   * authentication; a failed authentication leaves it in place without raising an error here.
   */
  public void deleteClassificationsForEvaluation(
      String evaluationId,
      Long serverId
  ) throws IOException {

    Server server = repositoryService.findServerById(serverId);
    if (!StringUtils.isEmpty(evaluationId) &&
        PingHostAction.submit(dataClientService, server).isAuthenticationSuccessful()) {
      DeleteDocumentAction.submit(
          dataClientService,
          server,
          "classifications",
          evaluationId
      );
    }
  }

}
