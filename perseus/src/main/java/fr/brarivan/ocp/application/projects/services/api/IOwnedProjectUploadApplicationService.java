/*
 * Declares the contract that uploads an owned project from its input and returns a payload.
 */
package fr.brarivan.ocp.application.projects.services.api;

import fr.brarivan.ocp.application.projects.dto.UploadOwnedProjectInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IOwnedProjectUploadApplicationService {

    IPayload uploadOwnedProject(UploadOwnedProjectInput input);
}
