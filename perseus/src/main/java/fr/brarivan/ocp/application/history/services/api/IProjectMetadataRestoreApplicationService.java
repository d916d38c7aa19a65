package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Handles revision rollback on {@link fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision}.
 */
public interface IProjectMetadataRestoreApplicationService {

    /**
     * Restores the project metadata to the state held by the given snapshot, for the given cause.
     */
    IResult<Void> restore(ICause cause, ProjectMetadataSnapshot projectMetadataSnapshot);

    /**
     * Retrieves the most accurate Project Metadata snapshot available at the specified instant and restores
     * the current Project Metadata to it.
     *
     * @param cause the restore cause
     * @param projectId the project id
     * @param instant the target instant
     * @return a {@link IResult}
     */
    IResult<Void> restoreAt(ICause cause, String projectId, Instant instant);
}
