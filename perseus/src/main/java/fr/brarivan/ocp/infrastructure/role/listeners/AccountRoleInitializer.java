/*
 * Assigns an initial role to each newly created account once the creating transaction has
 * committed. An account made from a DefaultAccountCreationRequest is given the role named by that
 * request; any other account gets the default role only when it has no roles yet. The default is
 * the role named by the ocp.role.default property, falling back to the role named "Viewer" when
 * that lookup finds nothing; if neither exists, nothing is assigned.
 */
package fr.brarivan.ocp.infrastructure.role.listeners;

import fr.brarivan.ocp.application.initialization.DefaultAccountCreationRequest;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountRoleUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class AccountRoleInitializer {

    private final IAccountRoleUpdateService accountRoleUpdateService;

    private final IRoleSearchService roleSearchService;

    private final String defaultRoleName;

    public AccountRoleInitializer(IAccountRoleUpdateService accountRoleUpdateService,
                                         IRoleSearchService roleSearchService,
                                         @Value("${ocp.role.default:}") String defaultRoleName) {
        this.accountRoleUpdateService = Objects.requireNonNull(accountRoleUpdateService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.defaultRoleName = Objects.requireNonNull(defaultRoleName);
    }

    /**
     * By default TransactionalEventListener fires after the publishing transaction commits, so the
     * role update needs a new transaction of its own rather than joining the finished one.
     */
    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountCreated(AccountCreatedEvent event) {
        final List<Role> currentRole = this.roleSearchService.findAllByAccountId(AggregateReference.to(event.account().getId()));
        // Both lookups run for every event, even when the first branch below does not use them.
        final var optionalDefaultRole = this.roleSearchService.findByName(this.defaultRoleName).or(() -> this.roleSearchService.findByName("Viewer"));

        final AggregateReference<Account, UUID> account = AggregateReference.to(event.account().getId());
        if (event.causedBy() instanceof DefaultAccountCreationRequest defaultAccountCreationRequest) {
            final AggregateReference<Role, UUID> roleId = AggregateReference.to(defaultAccountCreationRequest.roleId());
            // The request's role is applied whether or not the account already has roles; the
            // event itself is passed as the cause of the edit.
            this.accountRoleUpdateService.editAccountRoles(event, account, List.of(roleId));
        } else if (currentRole.isEmpty() && optionalDefaultRole.isPresent()) {
            final AggregateReference<Role, UUID> roleId = AggregateReference.to(optionalDefaultRole.get().getId());
            this.accountRoleUpdateService.editAccountRoles(event, account, List.of(roleId));
        }
    }
}
