/*
 * Builds the role view of one account. It loads the account's roles from the domain role search,
 * then asks the token search, for each role, which tokens the account holds under that role. Each
 * role name and its tokens are packed into one AccountRoleDTO. The output keeps the order in which
 * the roles come back.
 */
package fr.brarivan.ocp.application.account.services;

import fr.brarivan.ocp.application.account.dto.AccountRoleDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountRoleSearchApplicationService;
import fr.brarivan.ocp.application.token.dto.TokenDTO;
import fr.brarivan.ocp.application.token.services.api.ITokenSearchApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class AccountRoleSearchApplicationService implements IAccountRoleSearchApplicationService {

    private final IRoleSearchService roleSearchService;
    private final ITokenSearchApplicationService tokenSearchApplicationService;

    public AccountRoleSearchApplicationService(IRoleSearchService roleSearchService,
                                               ITokenSearchApplicationService tokenSearchApplicationService) {
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.tokenSearchApplicationService = Objects.requireNonNull(tokenSearchApplicationService);
    }

    @Override
    public List<AccountRoleDTO> findAllByAccountId(UUID accountId) {
        // The domain search expects an AggregateReference to the account rather than a raw UUID,
        // so the id is wrapped here.
        final List<Role> roles = roleSearchService.findAllByAccountId(AggregateReference.to(accountId));
        // Stream.toList gives an unmodifiable list, so callers cannot add to or remove from the
        // returned roles.
        return roles.stream()
                .map(role -> {
                    // One token lookup runs per role: an account with three roles triggers three
                    // calls. An account with no roles yields an empty list and no token lookup at
                    // all.
                    final List<TokenDTO> tokens = tokenSearchApplicationService.findAllByAccountIdAndRole(accountId, role);
                    return new AccountRoleDTO(role.getName(), tokens);
                })
                .toList();
    }
}
