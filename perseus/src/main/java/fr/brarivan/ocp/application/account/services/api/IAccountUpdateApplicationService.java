/*
 * Write contract for accounts. It covers changing an account's enablement and resetting its
 * password, and both operations answer with a payload.
 */
package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.EditAccountEnablementInput;
import fr.brarivan.ocp.application.account.dto.ResetAccountPasswordInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IAccountUpdateApplicationService {

    IPayload editAccountEnablement(EditAccountEnablementInput editAccountEnablementInput);

    IPayload resetAccountPassword(ResetAccountPasswordInput resetAccountPasswordInput);
}
