package com.nordeno.identity.common.beans.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is to be used as the request body when creating projects
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreateProjectRB {
    /**
     * Boxed, so an omitted server id stays null.
     */
    private Long              serverId;
    private String            title;
    private String            description;
    /**
     * Both lists stay null, not empty, when left out of the request.
     */
    private List<UserPermission> permissions;
    private List<String>      parameterUniverseNames;

    // locking a project
    @JsonProperty("locked")
    @JsonAlias("isLocked")
    private boolean isLocked;
}
