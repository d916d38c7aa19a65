/*
 * Promotes accounts whose only role is Viewer to a higher role, based on the roles attached to
 * their tokens. migrateRoles loads the Viewer, Contributor and Administrator roles, then checks
 * each account's role rows and tokens one by one. An Administrator token takes precedence over a
 * Contributor token. DefaultOrganizationInitializer calls it before deciding whether an
 * administrator exists.
 */
package fr.brarivan.perseus.server.services.organization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountRoleUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Component;

@Component
public class RolesMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(RolesMigrator.class);

    private final IRoleRepository roleRepository;

    private final IAccountRepository accountRepository;
    private final IAccountRoleRepository accountRoleRepository;
    private final ITokenRepository tokenRepository;
    private final IAccountRoleUpdateService accountRoleUpdateService;

    public RolesMigrator(IRoleRepository roleRepository, IAccountRepository accountRepository, IAccountRoleRepository accountRoleRepository,
            ITokenRepository tokenRepository, IAccountRoleUpdateService accountRoleUpdateService) {
        this.roleRepository = Objects.requireNonNull(roleRepository);
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.accountRoleRepository = Objects.requireNonNull(accountRoleRepository);
        this.tokenRepository = Objects.requireNonNull(tokenRepository);
        this.accountRoleUpdateService = Objects.requireNonNull(accountRoleUpdateService);
    }

    public void migrateRoles() {
        // orElseThrow with no supplier throws NoSuchElementException, so any of the three roles
        // missing aborts the migration before any account is touched.
        Role viewerRole = this.roleRepository.findByName("Viewer").orElseThrow();
        Role contributorRole = this.roleRepository.findByName("Contributor").orElseThrow();
        Role adminRole = this.roleRepository.findByName("Administrator").orElseThrow();

        for (Account account : this.accountRepository.findAll()) {
            List<AccountRole> roles = this.accountRoleRepository.findAllByAccountId(account.getId());
            // Only accounts with exactly one role, Viewer, are examined; accounts with no roles,
            // several roles or another single role are left unchanged.
            if (roles.size() == 1 && roles.get(0).getRole().getId().equals(viewerRole.getId())) {
                List<Token> tokens = this.tokenRepository.findAllByAccountId(account.getId());
                // Administrator is checked first, so an account holding both Administrator and
                // Contributor tokens gets Administrator; an account with neither kind of token
                // keeps Viewer.
                if (tokens.stream().anyMatch(token -> token.getRole().getId().equals(adminRole.getId()))) {
                    LOG.info(String.format("Migrating account %s: assign Administrator role.", account.getName()));
                    // The role list passed holds only the target role, and UUID::randomUUID serves
                    // as the cause, producing a fresh id when one is requested.
                    this.accountRoleUpdateService.editAccountRoles(UUID::randomUUID, AggregateReference.to(account.getId()),
                            List.of(AggregateReference.to(adminRole.getId())));
                } else if (tokens.stream().anyMatch(token -> token.getRole().getId().equals(contributorRole.getId()))) {
                    LOG.info(String.format("Migrating account %s: assign Contributor role.", account.getName()));
                    this.accountRoleUpdateService.editAccountRoles(UUID::randomUUID, AggregateReference.to(account.getId()),
                            List.of(AggregateReference.to(contributorRole.getId())));
                }
            }
        }
    }
}
