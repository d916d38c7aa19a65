/*
 * Maps one index record to a database row keyed by a generated id, holding its search settings,
 * creation status, source file details and update scheduling. The table constraint allows each
 * indexName only once per projectId. The field mappings and default fields are loaded with the
 * index, and are saved and deleted along with it.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.IndexCreationStatusEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JPA entity which represents an index.
 */
@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(uniqueConstraints = {
    @UniqueConstraint(name = "uniqueNameAndProject", columnNames = {"indexName", "projectId"})
})
public class IndexEntity {
    // The database identity column assigns this on insert, so it stays null until the first save.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String indexName;

    private String elasticIndexName;

    private ZonedDateTime createdOnDate;

    private int windowSize;

    private int resultSize;

    private double matchThreshold;

    private double displayThreshold;

    private Long matchConfigurationId;

    private int numberOfShards;

    private int numberOfReplicas;

    // Without @Enumerated, JPA stores this enum by ordinal, so reordering its constants changes
    // what existing rows mean.
    private IndexCreationStatusEnum indexCreationStatus;

    private Long serverId;

    private String indexHealth;

    private String indexStatus;

    // Also stored by ordinal, so the same reordering rule applies.
    private FileType fileType;

    private String fileUrl;

    private String delimiter;

    private Long projectId;

    // The column is NOT NULL with a database default of false, which matches the primitive's Java
    // default.
    @Column(nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean isUpdateScheduled;

    private Long schedulerId;

    @Column(nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    private boolean isPermanent;

    @Column(columnDefinition = "TEXT")
    private String description;

    // The mapping_field_id foreign key lives in the child table, and removing an element from this
    // list deletes its row.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = IndexRMSMappingFieldEntity.class, fetch = FetchType.EAGER)
    @JoinColumn(name = "mapping_field_id")
    private List<IndexRMSMappingFieldEntity> fieldMappings = new ArrayList<>();

    // The default_field_id key is likewise held by each child row, and orphan removal applies here
    // too.
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = IndexDefaultFieldEntity.class, fetch = FetchType.EAGER)
    @JoinColumn(name = "default_field_id")
    private List<IndexDefaultFieldEntity> defaultFields = new ArrayList<>();
}
