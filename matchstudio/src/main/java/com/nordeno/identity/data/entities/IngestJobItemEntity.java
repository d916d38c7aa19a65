/*
 * JPA entity that stores one item of an ingest job: its timing, status, counts of entities, parser
 * hints, source file details, raw content, detected header and processing flags. Lombok generates
 * the accessors, builder, constructors, equals and hashCode.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.IngestStatusEnum;
import com.nordeno.identity.common.model.ParserHint;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IngestJobItemEntity {
	// PK
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private ZonedDateTime ingestDate;

	private ZonedDateTime completedDate;

	/**
	 * Bean Validation rejects the entity when status is null, so it must be set before validation
	 * runs.
	 */
	@NotNull
	private IngestStatusEnum status;

	private int numEntities;

	private int numLinked;

	private int numNew;

	private int numDuplicate;

	/**
	 * Hints go into their own collection table, each saved by its enum name rather than its
	 * ordinal, so reordering ParserHint constants leaves stored rows readable.
	 */
	@ElementCollection(targetClass = ParserHint.class)
    @Enumerated(EnumType.STRING) 
	private Set<ParserHint> parserHint=new HashSet<ParserHint>();

	private String ingestRecordFailuresDocId;

	private String filePath;

	private String fileName;

	private String docType;

	private String jobId;

	private String docId;

	private Long indexId;

	private int totalRows;

	private Long serverId;

	private Long projectId;

	/**
	 * The TEXT column lets content exceed the default length of string columns.
	 */
	@Column(columnDefinition = "TEXT")
	private String content;
	
	/**
	 * Header names are kept in a separate collection table, one row per name.
	 */
	@ElementCollection
	private List<String> detectedHeader = new ArrayList<>();
	
	/**
	 * Primitive flags default to false when not set.
	 */
	private boolean isImmediate;
	
	private boolean isReadOnly;
	
	private boolean shouldBeDeleted;
	
	private boolean isAuthoritative;
	
	private boolean isEvaluate;
	
	private boolean isIndex;
	
	/**
	 * Compared with totalRecords, this can give progress; for example, 50 of 200 is 25 percent.
	 */
	private int recordsProcessed;

	private int totalRecords;
	
	private boolean isScheduledRun;
}
