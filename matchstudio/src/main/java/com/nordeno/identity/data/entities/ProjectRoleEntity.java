/*
 * Persists one role that a user holds in a project, keyed by the user and project pair. The
 * embedded id's userId and projectId come from the two associations, so equality depends only on
 * that pair.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.ProjectRole;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@EqualsAndHashCode(of = "id")
@ToString(exclude = {"user", "project"})
public class ProjectRoleEntity {

    // The builder default keeps the id non-null even for builder-made instances, because @MapsId
    // copies the associated keys into this object.
    @EmbeddedId
    @Builder.Default
    private ProjectRoleId id = new ProjectRoleId();

    // Stored as the enum constant's name, so renaming a constant breaks existing rows while
    // reordering constants does not.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ProjectRole role;

    // Lazy and kept out of toString, so printing the entity does not load the user or project.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @MapsId("userId")
    @JoinColumn(name = "user_id", nullable = false)
    private MatchStudioUserEntity user;

    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @MapsId("projectId")
    @JoinColumn(name = "project_id", nullable = false)
    private ProjectEntity project;

}
