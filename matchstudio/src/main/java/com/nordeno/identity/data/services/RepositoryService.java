/*
 * Spring service that wraps the identity data repositories behind lookups, saves, counts and
 * progress updates, and returns model objects where it does not return entities. Lookups by id
 * throw a domain exception when the row is absent; most successful results are copied into a model
 * type by the shared ModelMapper. Dynamic config responses and evaluation accuracy scores are
 * stored as JSON text, and the shared ObjectMapper converts that text to and from typed objects.
 * One method sits beside the database work: it deletes an external index through the data client
 * actions, and only after checking that the index exists.
 */
package com.nordeno.identity.data.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityIngestException;
import com.nordeno.identity.common.exceptions.IdentityInvalidRequestException;
import com.nordeno.identity.common.exceptions.IndexCreationException;
import com.nordeno.identity.common.exceptions.IngestJobItemNotFoundException;
import com.nordeno.identity.common.exceptions.MatchConfigurationException;
import com.nordeno.identity.common.exceptions.MatchStudioEvaluationFileNotFoundException;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.model.BatchSearchRecordsResponse;
import com.nordeno.identity.common.model.EvaluateAccuracy;
import com.nordeno.identity.common.model.EvaluateAccuracyScore;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IndexScheduler;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.model.MatchConfiguration;
import com.nordeno.identity.common.model.Server;
import com.nordeno.identity.data.actions.DataClientService;
import com.nordeno.identity.data.actions.indices.DeleteIndexAction;
import com.nordeno.identity.data.actions.indices.IndexExistsAction;
import com.nordeno.identity.data.entities.BatchSearchJobEntity;
import com.nordeno.identity.data.entities.DynamicConfigResponseEntity;
import com.nordeno.identity.data.entities.EvaluateAccuracyEntity;
import com.nordeno.identity.data.entities.IndexEntity;
import com.nordeno.identity.data.entities.IndexSchedulerEntity;
import com.nordeno.identity.data.entities.IngestJobItemEntity;
import com.nordeno.identity.data.entities.MatchConfigurationEntity;
import com.nordeno.identity.data.entities.ProjectEntity;
import com.nordeno.identity.data.entities.ServerEntity;
import com.nordeno.identity.data.repositories.BatchSearchJobRepository;
import com.nordeno.identity.data.repositories.DynamicConfigResponseRepository;
import com.nordeno.identity.data.repositories.EvaluateAccuracyRepository;
import com.nordeno.identity.data.repositories.IndexEntityRepository;
import com.nordeno.identity.data.repositories.IndexSchedulerRepository;
import com.nordeno.identity.data.repositories.IngestJobItemRepository;
import com.nordeno.identity.data.repositories.MatchConfigurationRepository;
import com.nordeno.identity.data.repositories.ProjectRepository;
import com.nordeno.identity.data.repositories.ServerRepository;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@EnableTransactionManagement
@Slf4j
public class RepositoryService {

  /**
   * Both mappers are static and shared by every instance and call. They keep their default
   * configuration. ModelMapper copies properties whose names match between entity and model.
   * ObjectMapper handles the JSON columns.
   */
  private static final ModelMapper MODEL_MAPPER = new ModelMapper();
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private IngestJobItemRepository ingestJobItemRepository;
  private MatchConfigurationRepository matchConfigurationRepository;
  private EvaluateAccuracyRepository evaluateAccuracyRepository;
  private IndexEntityRepository indexEntityRepository;
  private IndexSchedulerRepository indexSchedulerRepository;
  private BatchSearchJobRepository batchSearchJobRepository;
  private DynamicConfigResponseRepository dynamicConfigResponseRepository;
  private ServerRepository serverRepository;
  private ProjectRepository projectRepository;

  /**
   * Constructor injection of all nine repositories. Each field is assigned only here.
   */
  @Autowired
  public RepositoryService(IngestJobItemRepository ingestJobItemRepository,
      MatchConfigurationRepository matchConfigurationRepository,
      EvaluateAccuracyRepository evaluateAccuracyRepository,
      IndexEntityRepository indexEntityRepository,
      IndexSchedulerRepository indexSchedulerRepository,
      BatchSearchJobRepository batchSearchJobRepository,
      DynamicConfigResponseRepository dynamicConfigResponseRepository,
      ServerRepository serverRepository,
      ProjectRepository projectRepository) {
    this.ingestJobItemRepository = ingestJobItemRepository;
    this.matchConfigurationRepository = matchConfigurationRepository;
    this.evaluateAccuracyRepository = evaluateAccuracyRepository;
    this.indexEntityRepository = indexEntityRepository;
    this.indexSchedulerRepository = indexSchedulerRepository;
    this.batchSearchJobRepository = batchSearchJobRepository;
    this.dynamicConfigResponseRepository = dynamicConfigResponseRepository;
    this.serverRepository = serverRepository;
    this.projectRepository = projectRepository;
  }

  /**
   * A missing id raises IdentityIngestException, and its message includes the id. A found entity
   * is copied into a new Index by matching property names.
   */
  public Index getIndexById(final Long indexId) throws IdentityIngestException {
    IndexEntity indexEntity = indexEntityRepository.findById(indexId)
        .orElseThrow(() -> new IdentityIngestException("Index not found with ID: " + indexId));
    return MODEL_MAPPER.map(indexEntity, Index.class);
  }

  /**
   * A missing configuration raises a bare IdentityException with no message, unlike the Index
   * lookup above.
   */
  public MatchConfiguration getMatchConfigurationById(final Long id) throws IdentityException {
    MatchConfigurationEntity matchConfigurationEntity = matchConfigurationRepository.findById(id)
        .orElseThrow(IdentityException::new);
    return MODEL_MAPPER.map(matchConfigurationEntity, MatchConfiguration.class);
  }

  /**
   * The stored configResponse text is parsed as JSON into BatchSearchRecordsResponse. With
   * ObjectMapper defaults, malformed text or a property the target class lacks throws
   * JsonProcessingException.
   */
  public BatchSearchRecordsResponse getBatchSearchRecords(final Long id)
      throws IdentityException, JsonProcessingException {
    DynamicConfigResponseEntity dynamicConfigResponseEntity = dynamicConfigResponseRepository
        .findById(id).orElseThrow(IdentityException::new);
    return OBJECT_MAPPER
        .readValue(dynamicConfigResponseEntity.getConfigResponse(), BatchSearchRecordsResponse.class);
  }

  /**
   * The id is read from the entity that save returns. That entity carries the generated key, so
   * callers should not rely on the argument's id.
   */
  public Long saveDynamicConfigForClassification(DynamicConfigResponseEntity dynamicConfigResponseEntity) {
    DynamicConfigResponseEntity response =
        dynamicConfigResponseRepository.save(dynamicConfigResponseEntity);
    return response.getId();
  }

  /**
   * Conversion happens before save. If the score list cannot be serialized,
   * JsonProcessingException is thrown and the repository is never called.
   */
  @Transactional
  public void saveEvaluateAccuracy(final EvaluateAccuracy evaluateAccuracy)
      throws JsonProcessingException {
    EvaluateAccuracyEntity entity = fromEvaluateAccuracy(evaluateAccuracy);
    evaluateAccuracyRepository.save(entity);
  }

  /**
   * Maps the model to an entity and returns the saved entity, not a BatchSearchJob model.
   */
  @Transactional
  public BatchSearchJobEntity saveBatchSearchJob(final BatchSearchJob batchSearchJob) {
    return batchSearchJobRepository
        .save(MODEL_MAPPER.map(batchSearchJob, BatchSearchJobEntity.class));
  }

  /**
   * A missing row raises MatchStudioEvaluationFileNotFoundException. IOException can come from
   * parsing the stored scores JSON during conversion.
   */
  public EvaluateAccuracy getEvaluateAccuracy(final Long id) throws IOException {
    EvaluateAccuracyEntity entity = evaluateAccuracyRepository.findById(id)
        .orElseThrow(MatchStudioEvaluationFileNotFoundException::new);
    return fromEvaluateAccuracyEntity(entity);
  }

  /**
   * Passes the counters straight to the repository's update inside a transaction opened here. For
   * example, (250, 1000, 7) sets evaluation 7 to 250 of 1000 records processed.
   */
  @Transactional
  public void updateRecordsById(final int recordsProcessed, final int totalRecords, final Long id) {
    evaluateAccuracyRepository
        .updateRecordsById(recordsProcessed, totalRecords, id);
  }

  /**
   * Same progress update as above, applied to a batch search job row.
   */
  @Transactional
  public void updateBatchSearchRecordsById(final int recordsProcessed, final int totalRecords, final Long id) {
    batchSearchJobRepository
        .updateRecordsById(recordsProcessed, totalRecords, id);
  }

  /**
   * Same progress update again, applied to an ingest job item row.
   */
  @Transactional
  public void updateIngestRecordsById(final int recordsProcessed, final int totalRecords, final Long id) {
    ingestJobItemRepository
        .updateRecordsById(recordsProcessed, totalRecords, id);
  }

  public long countIngestJobsByStatus(final IngestStatusEnum ingestStatusEnum) {
    return ingestJobItemRepository.countByStatus(ingestStatusEnum);
  }

  /**
   * Builds the model by hand and copies only id, jobId, docId and docType. All other IngestJobItem
   * fields stay at builder defaults. This differs from getIngestJobItemsByIndexId, which maps
   * every matching property.
   */
  public IngestJobItem getIngestJobItemById(final Long ingestJobItemId) {
    IngestJobItemEntity ingestJobItemEntity = ingestJobItemRepository.findById(ingestJobItemId)
        .orElseThrow(IngestJobItemNotFoundException::new);
    return IngestJobItem.builder()
        .id(ingestJobItemEntity.getId())
        .jobId(ingestJobItemEntity.getJobId())
        .docId(ingestJobItemEntity.getDocId())
        .docType(ingestJobItemEntity.getDocType())
        .build();
  }

  /**
   * Returns the managed entity itself rather than a model. A caller can change it and pass it back
   * to saveIngestJobItem.
   */
  public IngestJobItemEntity getIngestJobItemEntityById(final Long ingestJobItemId) {
    return ingestJobItemRepository.findById(ingestJobItemId)
        .orElseThrow(IngestJobItemNotFoundException::new);
  }

  /**
   * A missing scheduler raises IngestJobItemNotFoundException, but with a scheduler-specific
   * message that includes the id.
   */
  public IndexScheduler getIndexSchedulerById(final Long schedulerId) throws IngestJobItemNotFoundException {
    IndexSchedulerEntity indexSchedulerEntity = indexSchedulerRepository.findById(schedulerId)
        .orElseThrow(
            ()-> new IngestJobItemNotFoundException("Index Scheduler not found with ID: "+schedulerId));
    return MODEL_MAPPER.map(indexSchedulerEntity, IndexScheduler.class);
  }
 /**
  * Runs in a read-only transaction. Each entity is mapped to an IngestJobItem in repository order.
  * An index with no items yields an empty list.
  */
 @Transactional(readOnly = true)
  public List<IngestJobItem> getIngestJobItemsByIndexId(final Long indexId) {
    List<IngestJobItemEntity> ingestJobItemEntities =ingestJobItemRepository.findAllByIndexId(indexId);
    return ingestJobItemEntities.stream().map(entity -> MODEL_MAPPER.map(entity,IngestJobItem.class)).collect(
        Collectors.toList());
  }

  public void saveIngestJobItem(final IngestJobItemEntity ingestJobItemEntity) {
    ingestJobItemRepository.save(ingestJobItemEntity);
  }

  /**
   * A missing batch search job raises a bare IdentityException with no message.
   */
  public BatchSearchJob findBatchSearchJobById(final Long batchSearchJobId)
      throws IdentityException {
    BatchSearchJobEntity batchSearchJobEntity = batchSearchJobRepository.findById(batchSearchJobId)
        .orElseThrow(IdentityException::new);
    return MODEL_MAPPER.map(batchSearchJobEntity, BatchSearchJob.class);
  }

  /**
   * Loads the whole configuration only to return its parameter universe name. A missing
   * configuration raises MatchConfigurationException.
   */
  public String getUniverseForMatchConfiguration(final Long matchConfigurationId) {
    MatchConfigurationEntity matchConfigurationEntity = matchConfigurationRepository
        .findById(matchConfigurationId)
        .orElseThrow(() -> new MatchConfigurationException("Parameter configuration not available"));
    return matchConfigurationEntity.getParameterUniverseName();
  }

  /**
   * Returns the entity unmapped. A missing project raises IdentityInvalidRequestException.
   */
  public ProjectEntity findProjectById(Long projectId) {
       return projectRepository.findById(projectId)
        .orElseThrow(() -> new IdentityInvalidRequestException("Project not found"));
  }

  /**
   * Identical to getServerById except for the exception message: "Server not found" here,
   * "Incorrect Server ID" there.
   */
  public Server findServerById(Long serverId){
    ServerEntity serverEntity = serverRepository.findById(serverId)
        .orElseThrow(() -> new IdentityInvalidRequestException("Server not found"));
    return MODEL_MAPPER.map(serverEntity,Server.class);
  }

  public Server getServerById(Long serverId) {
    ServerEntity serverEntity = serverRepository.findById(serverId)
        .orElseThrow(() -> new IdentityInvalidRequestException("Incorrect Server ID"));
    return MODEL_MAPPER.map(serverEntity,Server.class);
  }
  /**
   * Checks existence by id without loading or mapping the entity.
   */
  public boolean checkIndexExistsById(Long id) {
    return indexEntityRepository.existsById(id);
  }


  public boolean checkProjectExistsById(Long id) {
      return projectRepository.existsById(id);
  }

  public long countBatchSearchByConfigurationId(Long matchConfigurationId) {
    return batchSearchJobRepository.countByMatchConfigurationId(matchConfigurationId);
  }

  /**
   * Counts evaluation rows whose fileId equals the given ingest job item id.
   */
  public Long countEvaluationCountForFileId(Long ingestJobItemId) {
    return evaluateAccuracyRepository.countAllByFileId(ingestJobItemId);
  }

  /**
   * Returns the stored JSON text as-is, unlike getBatchSearchRecords, which parses it.
   */
  public String getDynamicConfigResponseEntityConfigResponse(Long id) throws IdentityException {
    DynamicConfigResponseEntity dynamicConfigResponseEntity = dynamicConfigResponseRepository
        .findById(id).orElseThrow(IdentityException::new);
    return dynamicConfigResponseEntity.getConfigResponse();
  }

  /**
   * Looks the row up by type profile instead of by id and returns only its configResponse text.
   */
  public String getDynamicConfigResponseByTypeProfile(String typeProfile) {
    DynamicConfigResponseEntity response = dynamicConfigResponseRepository.getByTypeProfile(typeProfile);
    return response.getConfigResponse();
  }

  public void deleteDynamicConfigResponseEntityById(Long id) {
    dynamicConfigResponseRepository.deleteById(id);
  }

  public boolean existDynamicConfigResponseEntityByTypeProfile(String typeProfile) {
    return dynamicConfigResponseRepository.existsByTypeProfile(typeProfile);
  }

  /**
   * Builds a new entity with only typeProfile and configResponse set. Callers can use
   * existDynamicConfigResponseEntityByTypeProfile to choose between this and
   * updateDynamicConfigResponseEntity.
   */
  public DynamicConfigResponseEntity saveDynamicConfigResponseEntity(String typeProfile,
      String fileContent) {
    DynamicConfigResponseEntity dynamicConfigResponseEntity = DynamicConfigResponseEntity.builder().typeProfile(typeProfile)
        .configResponse(fileContent).build();
    return dynamicConfigResponseRepository.save(dynamicConfigResponseEntity);
  }

  /**
   * Loads the existing row for the profile, replaces only its content and saves the same entity.
   * Its id and typeProfile are kept.
   */
  public DynamicConfigResponseEntity updateDynamicConfigResponseEntity(String typeProfile,
      String fileContent) {
    DynamicConfigResponseEntity entity = dynamicConfigResponseRepository.getByTypeProfile(typeProfile);
    entity.setConfigResponse(fileContent);
    return dynamicConfigResponseRepository.save(entity);
  }

  /**
   * Copies the ten scalar fields one by one. The score list is serialized to a JSON string only
   * when it is non-null and non-empty. For example, an empty list leaves accuracyScores unset on
   * the entity, just as null does.
   */
  private EvaluateAccuracyEntity fromEvaluateAccuracy(final EvaluateAccuracy evaluateAccuracy)
      throws JsonProcessingException {
    EvaluateAccuracyEntity evaluateAccuracyEntity = EvaluateAccuracyEntity.builder()
        .id(evaluateAccuracy.getId())
        .fileId(evaluateAccuracy.getFileId())
        .configurationId(evaluateAccuracy.getConfigurationId())
        .evalDate(evaluateAccuracy.getEvalDate())
        .status(evaluateAccuracy.getStatus())
        .recordsProcessed(evaluateAccuracy.getRecordsProcessed())
        .totalRecords(evaluateAccuracy.getTotalRecords())
        .serverId(evaluateAccuracy.getServerId())
        .projectId(evaluateAccuracy.getProjectId())
        .evaluationId(evaluateAccuracy.getEvaluationId())
        .build();
    if (evaluateAccuracy.getAccuracyScores() != null && !evaluateAccuracy.getAccuracyScores().isEmpty()) {
      evaluateAccuracyEntity
          .setAccuracyScores(OBJECT_MAPPER.writeValueAsString(evaluateAccuracy.getAccuracyScores()));
    }
    return evaluateAccuracyEntity;
  }
  /**
   * Reverses fromEvaluateAccuracy. StringUtils.isEmpty treats both null and "" as empty, so in
   * those cases scores stay unset. Otherwise the text is parsed through a TypeReference so the
   * elements come back as EvaluateAccuracyScore objects and not generic maps. An empty list saved
   * earlier therefore reads back unset, not as an empty list.
   */
  private EvaluateAccuracy fromEvaluateAccuracyEntity(final EvaluateAccuracyEntity evaluateAccuracyEntity) throws IOException {
    EvaluateAccuracy evaluateAccuracy = EvaluateAccuracy.builder()
        .id(evaluateAccuracyEntity.getId())
        .fileId(evaluateAccuracyEntity.getFileId())
        .configurationId(evaluateAccuracyEntity.getConfigurationId())
        .evalDate(evaluateAccuracyEntity.getEvalDate())
        .status(evaluateAccuracyEntity.getStatus())
        .recordsProcessed(evaluateAccuracyEntity.getRecordsProcessed())
        .totalRecords(evaluateAccuracyEntity.getTotalRecords())
        .serverId(evaluateAccuracyEntity.getServerId())
        .projectId(evaluateAccuracyEntity.getProjectId())
        .evaluationId(evaluateAccuracyEntity.getEvaluationId())
        .build();
    if (!StringUtils.isEmpty(evaluateAccuracyEntity.getAccuracyScores())) {
      List<EvaluateAccuracyScore> scores = OBJECT_MAPPER.readValue(evaluateAccuracyEntity.getAccuracyScores(), new TypeReference<List<EvaluateAccuracyScore>>(){});
      evaluateAccuracy.setAccuracyScores(scores);
    }
    return evaluateAccuracy;
  }

  /**
   * Checks first whether the index exists and issues a delete only if it does. The return value
   * reports whether the index existed. For example, a missing index returns false with no delete
   * call. An existing index whose delete is not acknowledged raises IndexCreationException instead
   * of returning.
   */
  public boolean deleteDataClientIndex(DataClientService dataClientService, Server server, String elasticIndexName) throws IOException {
    boolean exists = IndexExistsAction.submit(dataClientService, server, elasticIndexName).isExists();
    if (exists) {
      DeleteIndexAction deleteIndexAction = DeleteIndexAction.submit(dataClientService, server, elasticIndexName);
      if (!deleteIndexAction.isDeleted()) {
        throw new IndexCreationException("Issue deleting the given index: " + elasticIndexName);
      }
    }
    return exists;
  }

}
