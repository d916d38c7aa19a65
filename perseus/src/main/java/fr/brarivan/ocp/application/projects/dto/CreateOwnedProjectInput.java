/*
 * Carries the createOwnedProject arguments and, as an ICreateProjectInput, is passed directly to
 * project creation; the explicit accessors return each component unchanged and put @NotNull on the
 * getters.
 */
package fr.brarivan.ocp.application.projects.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.web.application.project.api.ICreateProjectInput;

/**
 * ownerId is one string that the create permission check tests both as a User and as an
 * Organization.
 */
public record CreateOwnedProjectInput(@NotNull UUID id, @NotNull String ownerId, @NotNull String name, @NotNull String templateId, @NotNull List<String> libraryIds) implements ICreateProjectInput {
    @Override
    @NotNull
    public UUID id() {
        return this.id;
    }

    @NotNull
    public String ownerId() {
        return this.ownerId;
    }

    @NotNull
    public String name() {
        return this.name;
    }

    @NotNull
    public String templateId() {
        return this.templateId;
    }

    @NotNull
    public List<String> libraryIds() {
        return this.libraryIds;
    }
}
