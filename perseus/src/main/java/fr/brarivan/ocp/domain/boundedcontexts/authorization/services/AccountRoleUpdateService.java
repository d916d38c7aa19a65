/*
 * Replaces the set of roles assigned to an account. editAccountRoles resolves the requested role
 * references through the role repository and refuses to act on the caller's own account. Otherwise
 * it hands the resolved roles to updateAccountRoles, which compares them with the stored
 * AccountRole rows: rows whose role is no longer wanted are disposed and deleted, and rows for
 * newly wanted roles are built and saved. Requested ids with no stored role are dropped, because
 * only roles found in the repository take part in the comparison.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IRoleRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountRoleUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Implementation of services allowing to manage roles for an {@link Account}.
 *
 */
@Service
public class AccountRoleUpdateService implements IAccountRoleUpdateService {

  private final IOCPMessageService messageService;
  private final IAccountRoleRepository accountRoleRepository;
  private final IRoleRepository roleRepository;

  public AccountRoleUpdateService(IOCPMessageService messageService, IAccountRoleRepository accountRoleRepository, IRoleRepository roleRepository) {
    this.messageService = Objects.requireNonNull(messageService);
    this.accountRoleRepository = Objects.requireNonNull(accountRoleRepository);
    this.roleRepository = Objects.requireNonNull(roleRepository);
  }

  @Override
  public IResult<Void> editAccountRoles(ICause cause, AggregateReference<Account, UUID> account, List<AggregateReference<Role, UUID>> newRoles) {
    // Starts as a not-found failure, which is what is returned when no requested role id matches a
    // stored role, including when newRoles is empty.
    IResult<Void> result = new Failure(this.messageService.notFound());
    List<UUID> roleIds = newRoles.stream().map(AggregateReference::getId).toList();
    List<Role> roles = this.roleRepository.findAllByIds(roleIds);
    if (!roles.isEmpty()) {
      var currentAccount = AccountIdProvider.getCurrentAccount();
      // A null current account gives an empty stream, so the check is false and the update goes
      // ahead; otherwise the target account id is compared with the current account's id.
      boolean isCurrentAccount = Optional.ofNullable(currentAccount)
                                         .stream()
                                         .map(AggregateReference::getId)
                                         .anyMatch(currentAccountId -> Objects.equals(currentAccountId, account.getId()));
      if (isCurrentAccount) {
        result = new Failure(this.messageService.cannotChangeOurOwnRole());
      } else {
        this.updateAccountRoles(cause, account, roles);
        result = new Success<>(null);
      }
    }
    return result;
  }

  private void updateAccountRoles(ICause cause, AggregateReference<Account, UUID> account, List<Role> newRoles) {
    // We must start by checking if some AccountRole need to be removed (equivalent to unassigning a role to the account)
    // If so we must remove them
    List<AccountRole> accountRolesToAdd = new ArrayList<>();
    List<AccountRole> accountRolesToRemove = new ArrayList<>();
    // Example: stored roles A and B, new roles A and C; B is collected for removal, C is the only
    // one added below, and A is left untouched.
    List<AccountRole> currentAccountRoles = this.accountRoleRepository.findAllByAccountId(account.getId());
    List<UUID> newRoleIds = newRoles.stream().map(Role::getId).toList();
    currentAccountRoles.forEach(currentAccountRole -> {
      if (newRoleIds.stream().noneMatch(currentAccountRole.getRole().getId()::equals)) {
        accountRolesToRemove.add(currentAccountRole);
      }
    });
    if (!accountRolesToRemove.isEmpty()) {
      // Each AccountRole is disposed before being deleted
      for (AccountRole accountRole : accountRolesToRemove) {
        accountRole.dispose(cause);
      }
      this.accountRoleRepository.deleteAll(accountRolesToRemove);
    }
    // We must look for roles that are to be added: we must search for roles that are not the one previously assigned to the account
    List<UUID> currentRoleIds = currentAccountRoles.stream()
                                                   .map(AccountRole::getRole)
                                                   .map(AggregateReference::getId)
                                                   .toList();
    // The comparison uses the role ids read before the deletions, which does not matter here
    // because removed roles are never in newRoleIds.
    newRoleIds.forEach(newRoleId -> {
      if (currentRoleIds.stream().noneMatch(newRoleId::equals)) {
        // Each new AccountRole links the target account to the role id and is built with the same
        // cause as the removals.
        AccountRole accountRole = AccountRole.newAccountRole().role(AggregateReference.to(newRoleId)).account(account).build(cause);
        accountRolesToAdd.add(accountRole);
      }
    });
    if (!accountRolesToAdd.isEmpty()) {
      // Saving happens after the deletions, and neither step runs when its list is empty, so
      // passing exactly the current roles changes nothing.
      this.accountRoleRepository.saveAll(accountRolesToAdd);
    }
  }
}
