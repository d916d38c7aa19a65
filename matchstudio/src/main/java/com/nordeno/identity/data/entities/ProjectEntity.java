/*
 * Maps a project and its role assignments to the database, storing a title, description,
 * timestamps and a lock flag. Roles are changed through the add and remove helpers, which set both
 * sides of the link, and saving or deleting a project carries the change through to its roles.
 */
package com.nordeno.identity.data.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash use only the id, and the unique constraint rejects a second project with the
 * same title when it is inserted.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "projectRoles")
@EqualsAndHashCode(of = "id")
@Builder
@Table(uniqueConstraints = {@UniqueConstraint(name = "uniqueTitle", columnNames = {"title"})})
public class ProjectEntity {

    // The database assigns the id on insert, so it stays null until the project is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    @Column
    Long serverId;
    @Column
    String title;
    @Column
    String description;
    @Column
    ZonedDateTime createdDate;
    @Column
    ZonedDateTime lastEditedDate;
    // The column defaults to false in the schema, and the primitive field also starts as false.
    @Column(nullable = false, columnDefinition  = "BOOLEAN DEFAULT FALSE")
    private boolean isLocked;

    // All roles load with every project. Builder.Default gives builder-made projects an empty list
    // rather than null, so the add helper can be called at once.
    @OneToMany(mappedBy = "project", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Builder.Default
    private List<ProjectRoleEntity> projectRoles = new ArrayList<>();

    // Roles own the foreign key, so the back-reference must be set or the link is never written.
    public void addProjectRole(ProjectRoleEntity projectRole) {
        projectRoles.add(projectRole);
        projectRole.setProject(this);
    }

    // Orphan removal deletes the removed role's row on flush.
    public void removeProjectRole(ProjectRoleEntity projectRole) {
        projectRoles.remove(projectRole);
        projectRole.setProject(null);
    }

}
