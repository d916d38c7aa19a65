/*
 * Contract for creating an account from a creation input, with the outcome reported as a payload.
 */
package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.CreateAccountInput;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IAccountCreationApplicationService {

    IPayload createAccount(CreateAccountInput createAccountInput);
}
