/*
 * Restores a project inside an editing context to a chosen revision, taking the triggering input
 * as the cause and returning the change descriptions that the restore produced.
 */
package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import java.util.List;

import org.eclipse.sirius.components.collaborative.api.ChangeDescription;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IInput;

/**
 * Reverts a project to the state at the given {@link ProjectRevision}.
 *
 */
public interface IProjectRevisionRestoreApplicationService {
    List<ChangeDescription> restoreProjectRevision(IEditingContext editingContext, ProjectRevision restoredRevision, IInput cause);
}
