/*
 * Contract for account operations. The username lookup and the paged listing return DTOs, while
 * account creation, enablement editing and password reset each return an IPayload that reports
 * either success or an error.
 */
package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.CreateAccountInput;
import fr.brarivan.ocp.application.account.dto.EditAccountEnablementInput;
import fr.brarivan.ocp.application.account.dto.ResetAccountPasswordInput;

import java.util.Optional;

import org.eclipse.sirius.components.core.api.IPayload;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IAccountApplicationService {

    /**
     * Empty when no account has the given username.
     */
    Optional<AccountDTO> findByUsername(String username);

    Page<AccountDTO> findAll(Pageable pageable);

    IPayload createAccount(CreateAccountInput input);

    IPayload editAccountEnablement(EditAccountEnablementInput input);

    IPayload resetAccountPassword(ResetAccountPasswordInput input);

}
