/*
 * Keeps account roles and license tokens in step. Each listener runs after the triggering
 * transaction commits and in a transaction of its own. Adding a role to an account pulls a token
 * for that role, taken from the license named in the input when there is one. Removing a role
 * revokes all the account's tokens for that role. Assigning a currently valid token adds the
 * token's role when the account lacks it. All three listeners do nothing when the synchronization
 * property is off, the two role listeners leave the Server Admin role alone, and Failure results
 * are logged as warnings rather than thrown.
 */
package fr.brarivan.ocp.application.license.listeners;

import fr.brarivan.ocp.application.account.dto.AddAccountRoleInput;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountRoleCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountRoleDeletedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountRoleUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.TokenAssignedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * This class reacts to token/role changes to avoid inconsistent states (for example a role without a token).
 *
 * @see AccountRoleCreatedEvent
 * @see AccountRoleDeletedEvent
 * @see TokenAssignedEvent
 */
@Service
public class TokenRoleSynchronizationService {

    private final Logger logger = LoggerFactory.getLogger(TokenRoleSynchronizationService.class);

    private final ITokenSearchService tokenSearchService;

    private final ITokenUpdateService tokenUpdateService;

    private final IRoleSearchService roleSearchService;

    private final IAccountRoleUpdateService accountRoleUpdateService;

    /**
     * Read from ocp.license.token-role-synchronization.enabled, defaulting to true; false makes
     * every listener return at once.
     */
    private final boolean isLicenseRoleSynchronizationActive;

    public TokenRoleSynchronizationService(ITokenSearchService tokenSearchService, ITokenUpdateService tokenUpdateService, IRoleSearchService roleSearchService, IAccountRoleUpdateService accountRoleUpdateService,
            @Value("${ocp.license.token-role-synchronization.enabled:true}") boolean isLicenseRoleSynchronizationActive) {
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.tokenUpdateService = Objects.requireNonNull(tokenUpdateService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.accountRoleUpdateService = Objects.requireNonNull(accountRoleUpdateService);
        this.isLicenseRoleSynchronizationActive = isLicenseRoleSynchronizationActive;
    }

    /**
     * Runs after the role-creating transaction commits. REQUIRES_NEW is needed so the token
     * assignment is written in a fresh transaction.
     */
    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountRoleCreatedEvent(AccountRoleCreatedEvent event) {
        // Roles created as part of creating an account are skipped, so no token is assigned for
        // them here.
        if (!this.isLicenseRoleSynchronizationActive || event.causedBy() instanceof AccountCreatedEvent) {
            return;
        }
        var roleId = event.accountRole().getRole().getId();
        // The role is loaded to read its name for the Server Admin check. If it cannot be found,
        // nothing is assigned.
        Optional<Role> optionalRole = this.roleSearchService.findById(roleId);

        if (optionalRole.isPresent()) {
            var role = optionalRole.get();
            if (!this.isServerAdmin(role)) {
                IResult<Void> result;
                if (event.causedBy() instanceof AddAccountRoleInput addAccountRoleInput) {
                    // the role was added with a requested license, the token is taken from that license
                    UUID licenseId = addAccountRoleInput.licenseId();
                    // Example: an AddAccountRoleInput carrying license L assigns a token for the
                    // role from L only, whatever other licenses may hold. This event is passed as
                    // the cause of the assignment.
                    result = this.tokenUpdateService.assignTokenForRoleFromLicense(event, event.accountRole().getAccount(), event.accountRole().getRole(), AggregateReference.to(licenseId));
                } else {
                    // the role was assigned without a license, any usable token for the role may be taken
                    result = this.tokenUpdateService.assignTokenForRole(event, event.accountRole().getAccount(), event.accountRole().getRole());
                }
                // Only Success and Failure results are logged; any other result passes silently.
                if (result instanceof Success) {
                    this.logger
                        .atInfo()
                        .setMessage("Token assigned after a role change")
                        .addKeyValue("accountId", event.accountRole().getAccount().getId())
                        .addKeyValue("roleId", event.accountRole().getRole().getId())
                        .log();
                } else if (result instanceof Failure) {
                    this.logger
                        .atWarn()
                        .setMessage("Token assignment after a role change failed")
                        .addKeyValue("accountId", event.accountRole().getAccount().getId())
                        .addKeyValue("roleId", event.accountRole().getRole().getId())
                        .log();
                }
            }
        }
    }

    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountRoleDeletedEvent(AccountRoleDeletedEvent event) {
        // Unlike role creation, a deletion is handled whatever caused it.
        if (!this.isLicenseRoleSynchronizationActive) {
            return;
        }

        UUID accountId = event.accountRole().getAccount().getId();
        UUID roleId = event.accountRole().getRole().getId();
        Optional<Role> optionalRole = this.roleSearchService.findById(roleId);

        if (optionalRole.isPresent()) {
            var role = optionalRole.get();
            if (!this.isServerAdmin(role)) {
                // Every token the account holds for the removed role is revoked, expired ones
                // included. A failed revocation is logged with the Failure's message, and the loop
                // moves on to the next token.
                this.tokenSearchService.findAllByAccountIdForRole(accountId, role)
                        .stream()
                        .map(Token::getId)
                        .forEach(tokenId -> {
                            var result = this.tokenUpdateService.revokeToken(event, tokenId, accountId);
                            if (result instanceof Failure<Void> failure) {
                              this.logger.warn(failure.message());
                            }
                        });
            }
        }
    }

    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onTokenAssignedEvent(TokenAssignedEvent event) {
        // Tokens not yet started or already ended are ignored. Assignments caused by a role
        // creation or deletion are skipped, because the role side already made that change; this
        // keeps the role listener and the token listener from re-triggering each other.
        if (!this.isLicenseRoleSynchronizationActive || !this.isValidToken(event.token()) || event.causedBy() instanceof AccountRoleCreatedEvent || event.causedBy() instanceof AccountRoleDeletedEvent) {
            return;
        }
        UUID accountId = event.tokenAssignment().getAccount().getId();
        UUID tokenRoleId = event.token().getRole().getId();
        // Current roles are turned into references because editAccountRoles takes a list of role
        // references.
        List<AggregateReference<Role, UUID>> currentRoles = this.roleSearchService.findAllByAccountId(AggregateReference.to(event.tokenAssignment().getAccount().getId()))
                .stream()
                .<AggregateReference<Role, UUID>>map(role -> AggregateReference.to(role.getId()))
                .toList();

        boolean hasRoleMatchingNewToken = currentRoles.stream()
                .map(AggregateReference::getId)
                .anyMatch(tokenRoleId::equals);

        // Nothing changes when the account already has the token's role, compared by role id.
        if (!hasRoleMatchingNewToken) {
            // The list holds every current role plus the token's role. For example, roles [A, B]
            // and a token for role C give [A, B, C].
            List<AggregateReference<Role, UUID>> newRolesIds = new ArrayList<>();
            newRolesIds.addAll(currentRoles);
            newRolesIds.add(AggregateReference.to(tokenRoleId));

            IResult<Void> result = this.accountRoleUpdateService.editAccountRoles(event, AggregateReference.to(accountId), newRolesIds);
            if (result instanceof Success) {
                this.logger
                    .atInfo()
                    .setMessage("Role changed after a token assignment")
                    .addKeyValue("accountId", event.tokenAssignment().getAccount().getId())
                    .addKeyValue("tokenId", event.tokenAssignment().getId())
                    .log();
            } else if (result instanceof Failure) {
                this.logger
                    .atWarn()
                    .setMessage("Role change after a token assignment failed")
                    .addKeyValue("accountId", event.tokenAssignment().getAccount().getId())
                    .addKeyValue("tokenId", event.tokenAssignment().getId())
                    .log();
            }
        }
    }

    private boolean isValidToken(Token token) {
        var now = Instant.now();
        // Both bounds are strict: a token whose start date is exactly now, or whose end date is
        // exactly now, counts as invalid.
        return token.getStartDate().isBefore(now) && token.getEndDate().isAfter(now);
    }

    private boolean isServerAdmin(Role role) {
        // accounts with this role are left out of the token synchronization.
        return "Server Admin".equals(role.getName());
    }
}
