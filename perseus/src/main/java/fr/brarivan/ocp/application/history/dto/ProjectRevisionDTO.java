/*
 * Flattens a project revision for clients: the project id and both timestamps travel as strings,
 * and saved marks the revision's saved state.
 */
package fr.brarivan.ocp.application.history.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record ProjectRevisionDTO(@NotNull UUID id,
                                 @NotNull String projectId,
                                 @NotNull String name,
                                 @NotNull boolean saved,
                                 @NotNull String createdOn,
                                 @NotNull String lastModifiedOn) {
}
