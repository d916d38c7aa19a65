/*
 * Carries a project between the REST layer and the server. For the permission check it identifies
 * itself as a PROJECT resource by its own id.
 */
package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordeno.identity.common.enums.ServerTypeEnum;
import com.nordeno.identity.common.util.ProjectResource;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST view and update body of a project; permissions are filled only for managers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProjectRB implements ProjectResource {
    private Long id;
    private Long serverId;
    private ServerTypeEnum serverType;
    private String projectHealth;
    private String title;
    private String description;
    private ZonedDateTime createdDate;
    private ZonedDateTime lastEditedDate;
    private List<UserPermission> permissions;

    /**
     * Written out as "locked". On input, either "locked" or "isLocked" is accepted.
     */
    @JsonProperty("locked")
    @JsonAlias("isLocked")
    private boolean isLocked;

    /**
     * The permission check reads this id as the project itself, so a body with a null id names no
     * project.
     */
    @Override
    public Long getResourceIdentifier() {
        return id;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.PROJECT;
    }
}
