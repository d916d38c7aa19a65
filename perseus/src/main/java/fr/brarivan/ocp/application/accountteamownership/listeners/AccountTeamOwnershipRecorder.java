/*
 * Reacts to an account-team ownership update once its transaction has committed. When a
 * transfer-ownership request caused the update, it looks up the former owner's account by
 * username. It then removes that account from the team in a transaction of its own.
 */
package fr.brarivan.ocp.application.accountteamownership.listeners;

import fr.brarivan.ocp.application.admin.dto.TransferOwnershipInput;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountTeamOwnershipUpdatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;

import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Removes the previous owner from the team once the ownership of an account team has been transferred.
 *
 */
@Service
public class AccountTeamOwnershipRecorder {

    private final ITeamUpdateService teamUpdateService;

    private final IAccountSearchService accountSearchService;

    public AccountTeamOwnershipRecorder(ITeamUpdateService teamUpdateService, IAccountSearchService accountSearchService) {
        this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
    }

    /**
     * REQUIRES_NEW is needed because a TransactionalEventListener runs by default after the
     * publishing transaction has committed, so the member removal needs a fresh transaction to be
     * persisted.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onAccountTeamOwnershipUpdated(AccountTeamOwnershipUpdatedEvent accountTeamOwnershipUpdatedEvent) {
        var cause = accountTeamOwnershipUpdatedEvent.causedBy();
        // Ownership updates caused by anything other than a TransferOwnershipInput are ignored,
        // and if no account matches the previous owner's username nothing is removed.
        if (cause instanceof TransferOwnershipInput transferOwnershipInput) {
            this.accountSearchService.findByUsername(transferOwnershipInput.currentOwner()).ifPresent(previousOwner -> {
                var teamId = (UUID) accountTeamOwnershipUpdatedEvent.accountTeamOwnership().getTeam().getId();
                // The ownership event itself is handed to the removal as its cause.
                this.teamUpdateService.removeMember(accountTeamOwnershipUpdatedEvent, teamId, previousOwner.getId());
            });
        }
    }

}
