/*
 * Turns committed account events into activity entries. Each listener runs after the publishing
 * transaction commits, opens a new transaction, and asks the activity creation service to record a
 * creation, enablement or password-reset entry from the event's account. Enabling and disabling
 * share one entry kind, told apart by the account's enabled flag. A failed creation is only logged
 * as a warning, leaving the account change itself in place.
 */
package fr.brarivan.ocp.application.activity.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountDisabledEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountEnabledEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountResetPasswordEvent;
import fr.brarivan.ocp.domain.boundedcontexts.activity.services.api.IAccountActivityCreationService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.services.Failure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class AccountActivityRecorder {

    private final IAccountActivityCreationService activityCreationService;

    private final Logger logger = LoggerFactory.getLogger(AccountActivityRecorder.class);

    public AccountActivityRecorder(IAccountActivityCreationService activityCreationService) {
        this.activityCreationService = Objects.requireNonNull(activityCreationService);
    }

    /**
     * REQUIRES_NEW gives this after-commit listener a transaction in which its insert is actually
     * committed.
     */
    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountCreatedEvent(AccountCreatedEvent event) {
        // The event is passed along as the cause of the new entry, and its createdOn becomes the
        // entry timestamp.
        var result = this.activityCreationService.createAccountCreationActivityEntry(event, AggregateReference.to(event.account().getId()), event.createdOn());
        // On Failure the entry is dropped and the listener returns normally after logging.
        if (result instanceof Failure) {
            this.logger.atWarn().setMessage("Creation of the account creation activity entry failed").log();
        }
    }

    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountEnabledEvent(AccountEnabledEvent event) {
        // The entry's enabled flag is read from the account rather than from the event type, and
        // its time and author come from the account's last-modified fields.
        var result = this.activityCreationService.createAccountEnablementActivityEntry(event, AggregateReference.to(event.account().getId()), event.account().isEnabled(), event.account().getLastModifiedOn(), AggregateReference.to(event.account().getLastModifiedBy().getId()));
        if (result instanceof Failure) {
            this.logger.atWarn().setMessage("Creation of the account enablement activity entry failed").log();
        }
    }

    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountDisabledEvent(AccountDisabledEvent event) {
        // This is the same call as for enabling; the account's enabled flag is what distinguishes
        // this entry from an enablement one.
        var result = this.activityCreationService.createAccountEnablementActivityEntry(event, AggregateReference.to(event.account().getId()), event.account().isEnabled(), event.account().getLastModifiedOn(), AggregateReference.to(event.account().getLastModifiedBy().getId()));
        if (result instanceof Failure) {
            this.logger.atWarn().setMessage("Creation of the account enablement activity entry failed").log();
        }
    }

    @TransactionalEventListener
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onAccountResetPasswordEvent(AccountResetPasswordEvent event) {
        // A password reset entry carries no state flag; only the account, the last modification
        // time and its author are stored.
        var result = this.activityCreationService.createAccountPasswordResetActivityEntry(event, AggregateReference.to(event.account().getId()), event.account().getLastModifiedOn(), AggregateReference.to(event.account().getLastModifiedBy().getId()));
        if (result instanceof Failure) {
            this.logger.atWarn().setMessage("Creation of the account password reset activity entry failed").log();
        }
    }

}
