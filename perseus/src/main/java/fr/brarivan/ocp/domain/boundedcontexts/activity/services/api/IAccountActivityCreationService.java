package fr.brarivan.ocp.domain.boundedcontexts.activity.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountCreationActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountPasswordResetActivityEntry;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service used to create activity entries for account activities.
 */
public interface IAccountActivityCreationService {

	/**
	 * Creates an activity entry representing an account creation.
	 *
	 * @param cause
	 *            the cause of the creation.
	 * @param accountId
	 *            the id of the created account.
	 * @param timestamp
	 *            the timestamp of the creation.
	 * @return the newly created activity entry.
	 */
	IResult<AccountCreationActivityEntry> createAccountCreationActivityEntry(ICause cause, AggregateReference<Account, UUID> accountId, Instant timestamp);

	/**
	 * Creates an activity entry representing an account activation or deactivation.
	 *
	 * @param cause
	 *            the cause of the activation or deactivation.
	 * @param accountId
	 *            the id of the account affected.
	 * @param enabled
	 *            <code>true</code> if the account is now enabled, <code>false</code> if it is now disabled.
	 * @param timestamp
	 *            the timestamp of the activation or deactivation.
	 * @param actorId
	 *            the id of the actor of the activation or deactivation.
	 * @return the newly created activity entry.
	 */
	IResult<AccountEnablementActivityEntry> createAccountEnablementActivityEntry(ICause cause, AggregateReference<Account, UUID> accountId, boolean enabled, Instant timestamp,
			AggregateReference<Account, UUID> actorId);

	/**
	 * Creates an activity entry representing an account password reset.
	 *
	 * @param cause
	 *            the cause of the reset.
	 * @param accountId
	 *            the id of the account affected.
	 * @param timestamp
	 *            the timestamp of the reset.
	 * @param actorId
	 *            the id of the actor of the reset.
	 * @return the newly created activity entry.
	 */
	IResult<AccountPasswordResetActivityEntry> createAccountPasswordResetActivityEntry(ICause cause, AggregateReference<Account, UUID> accountId, Instant timestamp,
			AggregateReference<Account, UUID> actorId);
}
