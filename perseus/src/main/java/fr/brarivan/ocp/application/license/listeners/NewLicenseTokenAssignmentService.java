/*
 * Reacts to a committed license creation by giving tokens from the new license to enabled accounts
 * that hold a role without a valid token. onLicenseCreated gathers those accounts, walks every
 * role of each account and hands each role to assignTokensForRole. That method either takes a
 * fresh token when the account has none for the role, or swaps each expired one. assignNewToken
 * and replaceExpiredToken both draw an available token for the role from the created license only,
 * and log a warning on a Failure result instead of stopping the loop.
 */
package fr.brarivan.ocp.application.license.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.LicenseCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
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
 * Automatically assigns tokens to accounts when a new license is created and contains tokens for their currently
 * assigned roles.
 *
 * <p>
 * It only considers enabled accounts currently assigned a role without a valid token. Accounts with no token for a
 * role get a new one, expired tokens are replaced.
 * </p>
 */
@Service
public class NewLicenseTokenAssignmentService {

    private final ITokenSearchService tokenSearchService;

    private final ITokenUpdateService tokenUpdateService;

    private final IRoleSearchService roleSearchService;

    private final IAccountSearchService accountSearchService;

    /**
     * Read from ocp.license.auto-assignment.on-license-created.enabled, defaulting to true when
     * the property is absent; false turns onLicenseCreated into a no-op.
     */
    private final boolean autoAssign;

    private final Logger logger = LoggerFactory.getLogger(NewLicenseTokenAssignmentService.class);

    public NewLicenseTokenAssignmentService(ITokenSearchService tokenSearchService, ITokenUpdateService tokenUpdateService, IRoleSearchService roleSearchService,
            IAccountSearchService accountSearchService, @Value("${ocp.license.auto-assignment.on-license-created.enabled:true}") boolean autoAssign) {
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.tokenUpdateService = Objects.requireNonNull(tokenUpdateService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.autoAssign = autoAssign;
    }

    /**
     * Spring runs this listener after the transaction that published the event commits, so the
     * license is already stored. REQUIRES_NEW gives the token writes a transaction of their own,
     * and a failure here cannot undo the license creation.
     */
    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onLicenseCreated(LicenseCreatedEvent event) {
        if (!this.autoAssign) {
            return;
        }

        // @formatter:off
        List<AggregateReference<Account, UUID>> accountWithInvalidRoles = this.roleSearchService.findAllAccountIdsWithInvalidRole();

        // Narrows the accounts with an invalid role to the enabled ones; disabled accounts get no
        // token even when a role lacks one.
        List<AggregateReference<Account, UUID>> accountIds = this.accountSearchService.findAllEnabledByIds(accountWithInvalidRoles);

        for (AggregateReference<Account, UUID> accountId : accountIds) {
            // Every role of the account is visited, not only the invalid ones. Roles that already
            // hold unexpired tokens fall through in assignTokensForRole without any change.
            List<Role> roles = this.roleSearchService.findAllByAccountId(accountId);
            for (Role role : roles) {
                this.assignTokensForRole(event, accountId.getId(), role);
            }
        }
    }

    private void assignTokensForRole(LicenseCreatedEvent event, UUID accountId, Role role) {
        // Example: no tokens for the role leads to assignNewToken. Tokens ending yesterday and
        // next month lead to replacing only yesterday's. Tokens that have not yet ended are left
        // untouched.
        List<Token> tokens = this.tokenSearchService.findAllByAccountIdForRole(accountId, role);
        if (tokens.isEmpty()) {
            this.assignNewToken(event, accountId, role);
        } else {
            tokens.stream()
                .filter(token -> token.getEndDate().isBefore(Instant.now()))
                .forEach(expired -> this.replaceExpiredToken(event, accountId, expired));
        }
    }

    private void assignNewToken(LicenseCreatedEvent event, UUID accountId, Role role) {
        // Looks for a free token for this role inside the newly created license only. When none is
        // found the Optional is empty and nothing is assigned or logged.
        this.tokenSearchService.findAvailableTokenForRoleInLicense(AggregateReference.to(role.getId()), AggregateReference.to(event.license().getId())).ifPresent(newToken -> {
            IResult<Void> assignmentResult = this.tokenUpdateService.assignToken(event, newToken.getId(), accountId);
            if (assignmentResult instanceof Failure) {
                this.logger
                    .atWarn()
                    .setMessage("Assignment of a new token failed")
                    .addKeyValue("accountId", accountId)
                    .addKeyValue("roleId", role.getId())
                    .addKeyValue("tokenId", newToken.getId())
                    .log();
            }
        });
    }

    private void replaceExpiredToken(LicenseCreatedEvent event, UUID accountId, Token expired) {
        // The replacement must match the expired token's role and come from the newly created
        // license; without one, the expired token stays assigned.
        this.tokenSearchService.findAvailableTokenForRoleInLicense(AggregateReference.to(expired.getRole().getId()), AggregateReference.to(event.license().getId())).ifPresent(newToken -> {
            IResult<Void> result = this.tokenUpdateService.assignToken(event, newToken.getId(), accountId);
            // The new token is assigned before the expired one is revoked, and revocation happens
            // only on Success, so a failed assignment leaves the account with its old token.
            // Results that are neither Success nor Failure are not logged.
            if (result instanceof Success) {
                IResult<Void> revokeResult = this.tokenUpdateService.revokeToken(event, expired.getId(), accountId);
                if (revokeResult instanceof Failure) {
                    this.logger
                        .atWarn()
                        .setMessage("Revocation of the token failed")
                        .addKeyValue("accountId", accountId)
                        .addKeyValue("roleId", expired.getRole().getId())
                        .addKeyValue("tokenId", expired.getId())
                        .log();
                }
            } else if (result instanceof Failure) {
                this.logger
                    .atWarn()
                    .setMessage("Assignment of a new token failed")
                    .addKeyValue("accountId", accountId)
                    .addKeyValue("roleId", expired.getRole().getId())
                    .addKeyValue("tokenId", newToken.getId())
                    .log();
            }
        });
    }
}
