/*
 * Grants or withdraws a named role on a named account, for server administrators only. Both public
 * methods share editRoles: it resolves the account and the role, reads the account's current role
 * ids, lets a method-specific function compute the new list and hands that whole list to the
 * update service. Unknown accounts or roles and Failure results become ErrorPayloads carrying the
 * input id; anything else becomes a SuccessPayload.
 */
package fr.brarivan.ocp.application.role.services;

import fr.brarivan.ocp.application.account.dto.AddAccountRoleInput;
import fr.brarivan.ocp.application.account.dto.RemoveAccountRoleInput;
import fr.brarivan.ocp.application.role.services.api.IAccountRoleApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountRoleUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gives a role to an account or takes it back, the account and the role being named.
 */
@Service
public class AccountRoleApplicationService implements IAccountRoleApplicationService {

    private final IAccountSearchService accountSearchService;

    private final IRoleSearchService roleSearchService;

    private final IAccountRoleUpdateService accountRoleUpdateService;

    private final IOCPMessageService messageService;

    public AccountRoleApplicationService(IAccountSearchService accountSearchService, IRoleSearchService roleSearchService, IAccountRoleUpdateService accountRoleUpdateService,
            IOCPMessageService messageService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.accountRoleUpdateService = Objects.requireNonNull(accountRoleUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('Server Admin')")
    public IPayload addAccountRole(AddAccountRoleInput input) {
        return this.editRoles(input, input.id(), input.username(), input.role(), (roles, role) -> {
            // The current list comes from Stream.toList and cannot be modified, so it is copied
            // before anything is added.
            List<UUID> newRoles = new ArrayList<>(roles);
            // Adding a role the account already holds leaves the list unchanged, though the update
            // still runs: current [r1, r2] plus r2 stays [r1, r2], plus r3 becomes [r1, r2, r3].
            if (!newRoles.contains(role.getId())) {
                newRoles.add(role.getId());
            }
            return newRoles;
        });
    }

    @Override
    @Transactional
    @PreAuthorize("hasRole('Server Admin')")
    public IPayload removeAccountRole(RemoveAccountRoleInput input) {
        // Drops every occurrence of the role's id; removing a role the account lacks yields the
        // same list: [r1, r2] minus r3 stays [r1, r2], minus r2 becomes [r1].
        return this.editRoles(input, input.id(), input.username(), input.role(), (roles, role) -> roles.stream().filter(roleId -> !roleId.equals(role.getId())).toList());
    }

    /**
     * Both lookups run before either result is checked; the input itself is forwarded to the
     * update service along with the computed roles.
     */
    private IPayload editRoles(IInput input, UUID id, String username, String roleName, BiFunction<List<UUID>, Role, List<UUID>> edition) {
        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(username);
        Optional<Role> optionalRole = this.roleSearchService.findByName(roleName);
        IPayload payload;
        // The account is checked first, so when both the username and the role name are unknown
        // the error is accountNotFound.
        if (optionalAccount.isEmpty()) {
            payload = new ErrorPayload(id, this.messageService.accountNotFound());
        } else if (optionalRole.isEmpty()) {
            payload = new ErrorPayload(id, this.messageService.roleNotFound());
        } else {
            AggregateReference<Account, UUID> account = AggregateReference.to(optionalAccount.get().getId());
            // Current roles are reduced to their ids so the edition function compares plain UUIDs.
            List<UUID> currentRoles = this.roleSearchService.findAllByAccountId(account).stream().map(Role::getId).toList();
            // The edition result is the complete new role list, not a change set, and is wrapped
            // back into aggregate references for the update service.
            List<AggregateReference<Role, UUID>> newRoles = edition.apply(currentRoles, optionalRole.get()).stream()
                    .<AggregateReference<Role, UUID>>map(AggregateReference::to)
                    .toList();
            IResult<Void> result = this.accountRoleUpdateService.editAccountRoles(input, account, newRoles);
            if (result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(id, failure.message());
            } else {
                payload = new SuccessPayload(id);
            }
        }
        return payload;
    }
}
