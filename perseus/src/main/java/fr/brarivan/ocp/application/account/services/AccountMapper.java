/*
 * Turns Account domain objects into DTOs. The full AccountDTO gets its roles by asking the role
 * search service with the account id. The slim UserDTO is built from the account alone.
 */
package fr.brarivan.ocp.application.account.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.AccountRoleDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.account.services.api.IAccountRoleSearchApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class AccountMapper implements IAccountMapper {

    private final IAccountRoleSearchApplicationService accountRoleSearchApplicationService;

    public AccountMapper(IAccountRoleSearchApplicationService accountRoleSearchApplicationService) {
        // Construction fails at once if no role search service is injected.
        this.accountRoleSearchApplicationService = Objects.requireNonNull(accountRoleSearchApplicationService);
    }

    @Override
    public AccountDTO toDTO(Account account) {
        // Each call makes one role lookup, so mapping a page of N accounts makes N lookups.
        List<AccountRoleDTO> roles = accountRoleSearchApplicationService.findAllByAccountId(account.getId());
        return new AccountDTO(
                account.getId(),
                account.getName(),
                account.getUsername(),
                roles,
                account.isEnabled(),
                account.getCreatedOn(),
                account.getLastModifiedOn()
        );
    }

    @Override
    public UserDTO toUserDTO(Account account) {
        // Reads only the id and username, so no role lookup is made here.
        return new UserDTO(account.getId(), account.getUsername());
    }
}
