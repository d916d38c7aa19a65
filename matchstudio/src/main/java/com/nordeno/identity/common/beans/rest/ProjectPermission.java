/*
 * Pairs a project id with a role; Lombok supplies accessors, equality, a builder and both
 * constructors.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.enums.ProjectRole;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProjectPermission {

  private Long projectId;

  /**
   * Marked nullable, so a permission may carry a project id with no role.
   */
  @Nullable
  private ProjectRole role;
}
