/*
 * Declares the two account role operations, adding a role and removing one, each taking its own
 * input object and returning a payload.
 */
package fr.brarivan.ocp.application.role.services.api;

import fr.brarivan.ocp.application.account.dto.AddAccountRoleInput;
import fr.brarivan.ocp.application.account.dto.RemoveAccountRoleInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IAccountRoleApplicationService {
    IPayload addAccountRole(AddAccountRoleInput input);

    IPayload removeAccountRole(RemoveAccountRoleInput input);
}
