/*
 * Declares the revision operations offered to callers: listing yields DTOs for a project id,
 * restoring works on an editing context, and renaming and deleting answer with a payload.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.application.history.dto.DeleteProjectRevisionInput;
import fr.brarivan.ocp.application.history.dto.ProjectRevisionDTO;
import fr.brarivan.ocp.application.history.dto.RestoreProjectRevisionInput;
import fr.brarivan.ocp.application.history.dto.UpdateProjectRevisionNameInput;

import java.util.List;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IPayload;

/**
 * History (project revision application service).
 */
public interface IProjectRevisionApplicationService {

    List<ProjectRevisionDTO> findAllProjectRevisions(String projectId);

    /**
     * Restore is the only operation here that needs the live editing context and that reports its
     * effects as change descriptions.
     */
    List<ChangeDescription> restoreProjectRevision(IEditingContext editingContext, RestoreProjectRevisionInput input);

    IPayload updateProjectRevisionName(UpdateProjectRevisionNameInput input);

    IPayload deleteProjectRevision(DeleteProjectRevisionInput input);
}
