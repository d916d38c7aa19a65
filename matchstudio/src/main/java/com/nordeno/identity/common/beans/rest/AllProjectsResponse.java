package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class is to be used to get all projects
 */

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AllProjectsResponse {
    /**
     * Stays null unless set; the no-args constructor leaves it unset.
     */
    List<ProjectRB> projects;
}
