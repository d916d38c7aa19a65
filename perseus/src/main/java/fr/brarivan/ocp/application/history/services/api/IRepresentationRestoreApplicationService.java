package fr.brarivan.ocp.application.history.services.api;

import java.time.Instant;
import java.util.List;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Handles restore on {@link RepresentationMetadataSnapshot} and {@link RepresentationContentSnapshot}.
 *
 */
public interface IRepresentationRestoreApplicationService {

    /**
     * Retrieves the most accurate set of {@link RepresentationMetadataSnapshot} and {@link RepresentationContentSnapshot}
     * available at the specified instant and restores the current representations to them.
     *
     * @param projectId   the project id
     * @param cause       the restore cause
     * @param instant     the target instant
     * @return a {@link IResult}
     */
    IResult<List<ChangeDescription>> restoreAt(String projectId, IInput cause, Instant instant);
}
