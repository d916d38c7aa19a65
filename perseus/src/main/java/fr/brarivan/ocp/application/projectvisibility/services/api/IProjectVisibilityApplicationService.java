/*
 * Contract for asking whether a project is private and for editing its visibility, with the edit
 * answered by a GraphQL payload.
 */
package fr.brarivan.ocp.application.projectvisibility.services.api;

import fr.brarivan.ocp.application.projectvisibility.dto.EditProjectVisibilityInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IProjectVisibilityApplicationService {
    boolean isPrivate(String projectId);

    IPayload editProjectVisibility(EditProjectVisibilityInput input);
}
