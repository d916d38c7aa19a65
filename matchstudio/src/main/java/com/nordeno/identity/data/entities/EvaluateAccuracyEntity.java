package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.EvaluateStatusEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One accuracy evaluation of an evaluation file against a match configuration. The scores per
 * threshold are kept as one JSON string.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EvaluateAccuracyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long fileId;
    private Long configurationId;
    private ZonedDateTime evalDate;
    private EvaluateStatusEnum status;
    private int recordsProcessed;
    private int totalRecords;
    private String evaluationId;
    private Long serverId;
    private Long projectId;

    @Column(columnDefinition = "TEXT")
    private String accuracyScores;
}
