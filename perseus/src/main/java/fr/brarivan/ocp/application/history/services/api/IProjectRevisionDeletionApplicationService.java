package fr.brarivan.ocp.application.history.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Deletes a single {@link fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision} and all the related contents/metadata.
 */
public interface IProjectRevisionDeletionApplicationService {

    /**
     * Deletes the revision with the given id along with its contents and metadata, for the given
     * cause.
     */
    IResult<Void> deleteRevision(ICause cause, UUID projectRevisionId);
}
