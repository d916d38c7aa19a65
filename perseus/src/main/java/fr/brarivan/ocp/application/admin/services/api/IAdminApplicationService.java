/*
 * Declares a single operation that maps a TransferOwnershipInput to an IPayload.
 */
package fr.brarivan.ocp.application.admin.services.api;

import fr.brarivan.ocp.application.admin.dto.TransferOwnershipInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IAdminApplicationService {

    IPayload transferOwnership(TransferOwnershipInput input);

}
