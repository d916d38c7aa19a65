/*
 * JPA entity holding the state of one batch search job: its timing and status, the uploaded file,
 * header and column mappings, thresholds and row counters. Lombok generates accessors, builder and
 * constructors, except the name-type mapping setter written below, which also links the mapping
 * back to this job.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.EvaluateStatusEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
public class BatchSearchJobEntity {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private ZonedDateTime uploadTime;
  private ZonedDateTime completedDate;
  private EvaluateStatusEnum status;
  private String batchSearchJobId;

  /**
   * Stored in a separate collection table with default naming and loaded together with the job.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  private List<String> detectedHeader = new ArrayList<>();

  /**
   * Each map entry becomes one row in batch_search_job_mappings, joined on batch_search_job_id,
   * with the key in mapping_key and the value in mapping_value.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(
      name = "batch_search_job_mappings",
      joinColumns = @JoinColumn(name = "batch_search_job_id"))
  @MapKeyColumn(name = "mapping_key")
  @Column(name = "mapping_value")
  private Map<String, Long> mappings = new HashMap<>();

  /**
   * mappedBy makes the batchSearchJob field of BatchNameTypeMappingEntity the owner of the join;
   * cascade ALL applies persist, merge and remove to the mapping along with the job.
   */
  @OneToOne(mappedBy = "batchSearchJob", cascade = CascadeType.ALL)
  @PrimaryKeyJoinColumn
  private BatchNameTypeMappingEntity nameTypeMapping;

  private String filePath;
  private String originalFileName;
  private Long indexId;
  private String batchSearchDocumentId;
  private String batchSearchResultDocumentId;
  private int recordsProcessed;
  private int totalRecords;
  private int windowSize;
  private int resultSize;
  private double matchThreshold;
  private double displayThreshold;
  private Long matchConfigurationId;
  private String ingestRecordFailuresDocId;
  private int totalRows;
  private int ingestedRows;
  private boolean notFullyProcessedSearchLimitReached;
  private double scoreIfNull;

  /**
   * The column is declared non-null, and rows inserted without a value default to false in the
   * database.
   */
  @Column(nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
  private boolean isPermanent;

  // Keeps the owning side of the one-to-one association pointing back at this job.
  public void setNameTypeMapping(BatchNameTypeMappingEntity nameTypeMapping) {
    this.nameTypeMapping = nameTypeMapping;
    // The argument must be non-null, because this call dereferences it.
    this.nameTypeMapping.setBatchSearchJob(this);
  }
}
