/*
 * Declares assigning and revoking tokens, each taking its own input record and answering with a
 * generic IPayload.
 */
package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.AssignTokenInput;
import fr.brarivan.ocp.application.license.dto.RevokeTokenInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface ITokenApplicationService {
    IPayload assignToken(AssignTokenInput input);

    IPayload revokeToken(RevokeTokenInput input);

}
