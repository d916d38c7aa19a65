/*
 * Works out the roles a user actually holds, given a username. It finds the account, loads every
 * role assigned to it, and keeps only the roles backed by at least one active token for that
 * account and role. Server Admin is kept whether or not it has a token. An unknown username yields
 * an empty list.
 */
package fr.brarivan.ocp.application.role.services;

import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class RoleProvider implements IRoleProvider {

    private final IAccountSearchService accountSearchService;

    private final IRoleSearchService roleSearchService;

    private final ITokenSearchService tokenSearchService;

    public RoleProvider(IAccountSearchService accountSearchService, IRoleSearchService roleSearchService,
            ITokenSearchService tokenSearchService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
    }

    @Override
    public List<Role> getUserRoles(String username) {
        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(username);
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            List<Role> roles = this.roleSearchService.findAllByAccountId(AggregateReference.to(account.getId()));
            return roles.stream()
                    .filter(role -> {
                        // The Server Admin role is kept without consulting tokens. The name
                        // comparison is exact and case-sensitive.
                        if ("Server Admin".equals(role.getName())) {
                            return true;
                        }
                        // Each other role costs one token query. For example, with roles A and B
                        // where only A has an active token, the result is [A].
                        return !this.tokenSearchService.findAllActiveByAccountIdForRole(optionalAccount.get().getId(), role).isEmpty();
                    })
                    .toList();
        }
        // Returns an immutable empty list, so callers cannot add to it.
        return List.of();
    }
}
