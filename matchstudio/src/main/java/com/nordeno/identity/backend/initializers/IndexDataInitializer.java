/*
 * Seeds the application with an OFAC sanctions index, a demo batch search for the tour and an
 * optional refresh schedule, and records finished steps as dynamic config flags that later starts
 * check. importOfacList ingests the bundled sdn.xml, creates the search index and starts a
 * background check every second that marks the app initialized once the ingest job ends. The other
 * two public methods first wait on that check through isOFACImportComplete, so they belong after
 * importOfacList and block until the import settles. Both then find the index again through
 * getOfacIndex.
 */
package com.nordeno.identity.backend.initializers;

import com.nordeno.identity.backend.components.AppInitialized;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;
import com.nordeno.identity.backend.services.BatchSearchService;
import com.nordeno.identity.backend.services.IndexSchedulerService;
import com.nordeno.identity.backend.services.IndexService;
import com.nordeno.identity.backend.services.IngestJobService;
import com.nordeno.identity.backend.utils.LocalMultipartFile;
import com.nordeno.identity.backend.utils.OFACIndexCreationUtils;
import com.nordeno.identity.common.beans.rest.BatchSearchJobRB;
import com.nordeno.identity.common.beans.rest.CronValueRB;
import com.nordeno.identity.common.beans.rest.IndexSchedulerRB;
import com.nordeno.identity.common.enums.CronDayOfWeekEnum;
import com.nordeno.identity.common.enums.IndexCreationStatusEnum;
import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.enums.JobFrequencyEnum;
import com.nordeno.identity.common.exceptions.IdentityException;
import com.nordeno.identity.common.exceptions.IdentityRuntimeException;
import com.nordeno.identity.common.model.BatchNameTypeMapping;
import com.nordeno.identity.common.model.BatchSearchJob;
import com.nordeno.identity.common.model.Index;
import com.nordeno.identity.common.model.IngestJobItem;
import com.nordeno.identity.common.util.FileUtils;
import com.nordeno.identity.data.services.RepositoryService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class IndexDataInitializer {

  /**
   * getOfacIndex accepts this name as well as match_studio_ofac_list.
   */
  private static final String OFAC_ES_NAME_ALT = "match_studio_ofac_list-alt";
  private static final String DEMO_BATCH_SEARCH_OFAC_FILENAME = "Demo-Batch-Search-OFAC.csv";
  /**
   * Keys are values of the ofac-scheduler-option property; 0 is handled separately, and any other
   * missing key is logged and ignored. For example, option 2 gives a weekly job on Sunday at
   * 01:00.
   */
  private static final Map<Integer, CronValueRB> OFAC_CRON_MAP = Map.of(
      1, CronValueRB.builder().frequency(JobFrequencyEnum.DAILY).time(LocalTime.parse("01:00")).build(),
      2, CronValueRB.builder().frequency(JobFrequencyEnum.WEEKLY).dayOfWeek(CronDayOfWeekEnum.SUNDAY).time(LocalTime.parse("01:00")).build(),
      3, CronValueRB.builder().frequency(JobFrequencyEnum.MONTHLY).dayOfMonth(1).time(LocalTime.parse("01:00")).build(),
      10, CronValueRB.builder().frequency(JobFrequencyEnum.EVERY_MINUTE).time(LocalTime.parse("00:30")).build()
  );

  private final IndexService indexService;
  private final RepositoryService repositoryService;
  private final IndexSchedulerService indexSchedulerService;
  private final BatchSearchService batchSearchService;
  private final IngestJobService ingestJobService;

  @Value("${ofac-scheduler-option:0}")
  private Integer selectedOfacOption;

  /**
   * Handle of the polling task. It is volatile because the scheduler thread reads it while the
   * calling thread assigns it, and null means no import was started in this process.
   */
  private volatile ScheduledFuture<?> checkOFACJobFuture;

  public void importOfacList(
      final Long projectId,
      final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration,
      final AppInitialized appInitialized)
      throws IOException, IdentityException {
    // A saved flag means an earlier run finished the import, so the app is marked initialized
    // without touching the index.
    if (repositoryService.existDynamicConfigResponseEntityByTypeProfile("ofac_list_imported")) {
      appInitialized.setInitialized(true);
      return;
    }

    // The resource is copied to a temporary file so it can be wrapped as an upload, and the
    // finally block deletes it whether or not the later steps succeed.
    File ofacTempFile = FileUtils.copyResourceToTemporaryFile("data/ofac/sdn.xml", "ofac", ".xml");
    try {
      LocalMultipartFile ofacListFile = new LocalMultipartFile(ofacTempFile, null);
      // Create the OFAC index definition
      Index ofacIndex =
          OFACIndexCreationUtils.createOFACIndex(
              indexService, matchStudioGlobalConfiguration, projectId);

      //  if either index already exists, skip OFAC creation
      boolean mainIndexExists = indexService.indexExists(ofacIndex.getServerId(),
          ofacIndex.getElasticIndexName());
      boolean alternateIndexExists = indexService.indexExists(ofacIndex.getServerId(),
          ofacIndex.getElasticIndexName() + "-alt");
      // An existing search index is reused, so no ingest starts and no ofac_list_imported flag is
      // saved, which makes this check run again on the next start.
      if (mainIndexExists || alternateIndexExists) {
        // Use the alternate ES index name if a pre-existing alternate index is detected
        if (alternateIndexExists) {
          // The stored definition is pointed at the -alt index whenever that index exists, even if
          // the main one exists too.
          ofacIndex.setElasticIndexName(OFAC_ES_NAME_ALT);
          indexService.updateIndex(ofacIndex.getId(), ofacIndex);
        }
        appInitialized.setInitialized(true);
        indexService.runWarmUpQuery(ofacIndex);
        return;
      }

      // The same id links the document ingest, the prepared job and its start call.
      String ingestJobId = UUID.randomUUID().toString();
      // We ingest OFAC 1st so if this throws an error then the Index will not be created
      ingestJobService.ingestDocumentForIndex(ingestJobId, ofacIndex, ofacListFile, ",", false);

      // Create the ES Index
      ofacIndex = indexService.createDataClientIndex(ofacIndex);

      // Initialize the index health
      ofacIndex = indexService.updateIndexHealth(ofacIndex);

      ofacIndex.setIndexCreationStatus(IndexCreationStatusEnum.SUCCESSFUL);
      indexService.updateIndex(ofacIndex.getId(), ofacIndex);

      ingestJobService.startIngestJob(ingestJobId, ingestJobService.prepareIngestJob(ingestJobId));

      // scheduleAtFixedRate returns at once, so importOfacList returns before the ingest
      // completes.
      final ConcurrentTaskScheduler taskScheduler = new ConcurrentTaskScheduler();
      final long indexId = ofacIndex.getId();
      checkOFACJobFuture =
          taskScheduler.scheduleAtFixedRate(() -> {
            // Guards a first run that starts before the future has been assigned.
            if (checkOFACJobFuture == null) {
              return;
            }
            final List<IngestJobItem> jobItems =
                ingestJobService.findAllIngestJobItemsByIndexId(indexId);
            // No job items for the index ends the wait without saving the imported flag.
            if (jobItems == null || jobItems.isEmpty()) {
              appInitialized.setInitialized(true);
              checkOFACJobFuture.cancel(true);
              return;
            }

            // Only the first item is examined; either final status ends the wait and saves the
            // flag, so the next start skips the import in both cases.
            IngestJobItem jobItem = jobItems.get(0);
            if (jobItem.getStatus() == IngestStatusEnum.SUCCESSFUL
                || jobItem.getStatus() == IngestStatusEnum.FAILED) {
              appInitialized.setInitialized(true);
              repositoryService.saveDynamicConfigResponseEntity("ofac_list_imported", "true");
              indexService.runWarmUpQuery(Long.valueOf(indexId));
              // Cancelling stops further runs and releases any thread blocked in
              // isOFACImportComplete.
              checkOFACJobFuture.cancel(true);
            }
          }, Duration.ofSeconds(1));
    } finally {
      ofacTempFile.delete();
    }
  }

  public void importBatchSearchForTour() throws IOException, IdentityException {
    // The saved job id flag makes this run once per installation.
    if (repositoryService
        .existDynamicConfigResponseEntityByTypeProfile("batch_search_job_id_for_tour")) {
      return;
    }

    // Blocks until the polling task stops, and fails only when that wait is interrupted or the
    // task threw.
    if (!isOFACImportComplete()) {
      throw new IdentityRuntimeException("Error checking for OFAC index");
    }

    final Index ofacIndex = getOfacIndex();
    final long ofacIndexId = ofacIndex.getId();

    String batchSearchJobId = UUID.randomUUID().toString();
    File batchSearchTempFile =
        FileUtils.copyResourceToTemporaryFile(
            "data/ofac/" + DEMO_BATCH_SEARCH_OFAC_FILENAME
            , DEMO_BATCH_SEARCH_OFAC_FILENAME.replace(".csv", "")
            , ".csv");

    try {
      LocalMultipartFile batchSearchFile =
          new LocalMultipartFile(batchSearchTempFile, DEMO_BATCH_SEARCH_OFAC_FILENAME);

      // Upload the batch search file
      final List<String> detectedHeader =
          List.of("Name", "Name Type", "Nationality", "Citizenship", "Date of Birth");
      BatchSearchJobRB createdJobRB =
          batchSearchService.uploadBatchSearchFile(
              batchSearchJobId, batchSearchFile, ofacIndexId, detectedHeader, true);

      // Maps each demo CSV header to the id of the index field whose display name equals it;
      // headers with no such field are left out.
      HashMap<String, Long> batchMappings = new HashMap<>();
      for (String header : detectedHeader) {
        ofacIndex.getFieldMappings().stream()
            .filter(mapping -> mapping.getDisplayName().equals(header))
            .findFirst()
            .ifPresent(fieldMapping -> batchMappings.put(header, fieldMapping.getId()));
      }

      // Update the job with field Mappings and Call execute
      Long createdJobId = createdJobRB.getId();

      final BatchSearchJob batchSearchJob = BatchSearchJobRB.fromBatchSearchJobRB(createdJobRB);
      batchSearchJob.setMappings(batchMappings);
      // Name Type values 'Individual' and 'Entity' are read as person and organization.
      BatchNameTypeMapping batchNameTypeMapping =
          BatchNameTypeMapping.builder().person("Individual").organization("Entity").build();
      batchSearchJob.setNameTypeMapping(batchNameTypeMapping);

      // The mappings are saved before processing, and the job id flag is saved only after
      // processing starts without error.
      batchSearchService.updateBatchSearchJobForMapping(createdJobId, batchSearchJob);
      batchSearchService.processBatchSearchJob(batchSearchJob, false);
      repositoryService.saveDynamicConfigResponseEntity(
          "batch_search_job_id_for_tour", createdJobId.toString());
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers still see the interruption.
      Thread.currentThread().interrupt();
      throw new IdentityRuntimeException("Failed to process batch search on OFAC index.", e);
    } finally {
      Files.delete(batchSearchTempFile.toPath());
    }
  }

  /**
   * Brings the OFAC refresh schedule in line with selectedOfacOption; scheduler failures are only
   * logged, not thrown.
   */
  public void createOrUpdateOfacSchedulerJob() {
    if (!isOFACImportComplete()) {
      throw new IdentityRuntimeException("Error checking for OFAC index");
    }

    final Index ofacIndex = getOfacIndex();
    final Long indexId = ofacIndex.getId();

    try {
      // Option 0 removes any existing scheduler
      if (selectedOfacOption == 0) {
        // Deletes only when the index reports a schedule, so option 0 on an unscheduled index does
        // nothing.
        if (ofacIndex.isUpdateScheduled()) {
          indexSchedulerService.deleteIndexScheduler(indexId);
        }
        return;
      }
      final CronValueRB cronValue = OFAC_CRON_MAP.get(selectedOfacOption);
      if (cronValue == null) {
        log.warn("Unknown OFAC scheduler option: {}", selectedOfacOption);
        return;
      }

      // Create or update scheduler
      scheduleOrUpdateOfacScheduler(ofacIndex, indexId, cronValue);
    } catch (IdentityException | IOException e) {
      log.error("Failed to create/update scheduler for index {}", indexId, e);
    }
  }

  private void scheduleOrUpdateOfacScheduler(
      final Index ofacIndex, final Long indexId, final CronValueRB cronValue)
      throws IdentityException {
    final IndexSchedulerRB indexScheduler =
        IndexSchedulerRB.builder().indexId(indexId).cronValue(cronValue).active(true).build();

    // An existing schedule is updated under its stored id, so repeated starts do not add a second
    // one.
    if (ofacIndex.isUpdateScheduled()) {
      indexScheduler.setId(ofacIndex.getSchedulerId());
      indexSchedulerService.updateIndexScheduler(indexId, indexScheduler);
    } else {
      indexSchedulerService.createIndexScheduler(indexScheduler);
    }
  }

  /**
   * Returns true when no polling task exists or it has ended; a fixed-rate task ends only by
   * cancellation or by throwing, so get() usually exits through CancellationException.
   */
  private boolean isOFACImportComplete() {
    if (checkOFACJobFuture == null) {
      return true;
    }
    try {
      // Blocks until the check job is finished or cancelled
      checkOFACJobFuture.get();
      return true;
    } catch (CancellationException ignored) {
      return true;
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      return false;
    } catch (ExecutionException ee) {
      // An exception from the polling task lands here, and the interrupt flag is restored only
      // when its cause was an interruption.
      if (ee.getCause() instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return false;
    }
  }

  private Index getOfacIndex() {
    // Matches either search index name, because importOfacList may have switched the definition to
    // the -alt one.
    List<Index> indices = indexService.getIndicesByServer(OFACIndexCreationUtils.OFAC_SERVER);

    return indices.stream()
        .filter(
            index ->
                "OFAC".equals(index.getIndexName())
                    && ("match_studio_ofac_list".equals(index.getElasticIndexName()) || OFAC_ES_NAME_ALT.equals(index.getElasticIndexName())))
        .findFirst()
        .orElseThrow(() -> new IdentityRuntimeException("Failed to find OFAC index."));
  }
}
