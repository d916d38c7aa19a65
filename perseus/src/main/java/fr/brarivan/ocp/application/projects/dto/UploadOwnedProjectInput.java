/*
 * Carries the uploadOwnedProject arguments: the target id, the uploaded file and the intended
 * owner's id, each exposed through an accessor marked @NotNull.
 */
package fr.brarivan.ocp.application.projects.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.graphql.api.UploadFile;
import org.eclipse.sirius.web.application.project.api.IUploadProjectInput;

public record UploadOwnedProjectInput(@NotNull UUID id, @NotNull UploadFile file, @NotNull String ownerId) implements IUploadProjectInput {
    @Override
    @NotNull
    public UUID id() {
        return this.id;
    }

    @NotNull
    public UploadFile file() {
        return this.file;
    }

    @NotNull
    public String ownerId() {
        return this.ownerId;
    }
}
