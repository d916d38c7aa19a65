package com.nordeno.identity.data.entities;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of ProjectRoleEntity: one role per user and project. Both parts are filled through @MapsId
 * from the entity's user and project.
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectRoleId implements Serializable {
    private Long userId;
    private Long projectId;
}
