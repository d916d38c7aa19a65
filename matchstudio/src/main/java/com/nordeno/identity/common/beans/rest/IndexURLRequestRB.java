package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.util.ProjectResource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST body for creating an index from a file at a URL; the permission check resolves the
 * project from projectId.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexURLRequestRB implements ProjectResource {
    private Long projectId;
    private String indexName;
    private String delimiter;
    private String description;
    private String fileUrl;

    @Override
    public Long getResourceIdentifier() {
        return projectId;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.NEW_INDEX_BY_URL;
    }
}
