/*
 * Declares the contract that creates an owned project from its input and returns a payload.
 */
package fr.brarivan.ocp.application.projects.services.api;

import fr.brarivan.ocp.application.projects.dto.CreateOwnedProjectInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IOwnedProjectApplicationService {

    IPayload createOwnedProject(CreateOwnedProjectInput input);
}
