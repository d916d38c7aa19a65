/*
 * Holds the state of one ingest job as a mutable bean; Lombok generates accessors, equals,
 * hashCode, toString, a builder and both an empty and a full constructor, so the class has no
 * logic of its own.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.beans.IngestRecordFailure;
import com.nordeno.identity.common.enums.IngestStatusEnum;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class IngestJobItem {

  private long id;
  private ZonedDateTime ingestDate;
  private ZonedDateTime completedDate;
  private IngestStatusEnum status;
  private int numEntities;
  private int numLinked;
  private int numNew;
  private int numDuplicate;
  private Set<ParserHint> parserHint;
  private List<IngestRecordFailure> ingestRecordFailures;
  private Path path;
  private String docType;
  private String docId;
  private List<String> detectedHeader;
  private String fileName;
  private String jobId;
  /**
   * Boxed Long ids stay null when unset, while primitive counters and flags default to zero or
   * false.
   */
  private Long indexId;
  private int totalRows;
  private Long serverId;
  private Long projectId;
  private String content;
  /**
   * For boolean fields with an is prefix, Lombok names the getter isImmediate() and the setter
   * setImmediate(), while the builder method keeps the field name.
   */
  private boolean isImmediate;
  private boolean isReadOnly;
  private boolean shouldBeDeleted;
  private boolean isAuthoritative;
  private boolean isEvaluate;
  private boolean isIndex;
  private int recordsProcessed;
  private int totalRecords;
  private boolean isScheduledRun;
}
