/*
 * Holds one index's settings, status and preview rows as a plain value object; Lombok generates
 * accessors, equals, hashCode, toString, a builder and both constructors, and no other logic runs.
 */
package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.FileType;
import com.nordeno.identity.common.enums.IndexCreationStatusEnum;

import java.time.ZonedDateTime;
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
public class Index {

    private Long id;

    private String indexName;

    private String elasticIndexName;

    private ZonedDateTime createdOnDate;

    /**
     * Primitive fields like this default to 0 when the builder or no-arg constructor leaves them
     * unset, whereas Long fields stay null.
     */
    private int windowSize;

    private int resultSize;

    private double matchThreshold;

    private double displayThreshold;

    private Long matchConfigurationId;

    private int numberOfShards;

    private int numberOfReplicas;

    private IndexCreationStatusEnum indexCreationStatus;

    private Long serverId;

    private String indexHealth;

    private String indexStatus;

    private String description;

    private FileType fileType;

    private String fileUrl;

    private String delimiter;

    private List<IndexRMSMappingField> fieldMappings;

    private List<IndexDefaultField> defaultFields;

    private List<Map<String, Object>> previewRows;

    /**
     * For boolean fields named with an "is" prefix, Lombok generates isPermanent() and
     * setPermanent(), while the builder method stays isPermanent(...).
     */
    private boolean isPermanent;

    private boolean isUpdateScheduled;

    private Long schedulerId;

    private Long projectId;
}
