/*
 * Contract for listing an account's roles, each paired with the tokens held under it.
 */
package fr.brarivan.ocp.application.account.services.api;

import fr.brarivan.ocp.application.account.dto.AccountRoleDTO;

import java.util.List;
import java.util.UUID;

public interface IAccountRoleSearchApplicationService {

    List<AccountRoleDTO> findAllByAccountId(UUID accountId);
}
