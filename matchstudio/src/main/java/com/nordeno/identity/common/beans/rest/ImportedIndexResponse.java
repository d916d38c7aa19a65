/*
 * Describes one imported index: its name, Elasticsearch index name, server and project IDs, health
 * and field mappings.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ImportedIndexResponse {

    private String indexName;
    private String elasticIndexName;
    private Long serverId;
    private Long projectId;
    private String indexHealth;
    /**
     * Left null when the builder never sets it.
     */
    private List<IndexRMSMappingFieldRB> fieldMappings;
}
