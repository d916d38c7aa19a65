package fr.brarivan.ocp.domain.boundedcontexts.activity.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountCreationActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountPasswordResetActivityEntry;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Used to search activity entries.
 */
public interface IAccountActivityEntrySearchService {

	/**
	 * Finds all the activity entries for the given account.
	 *
	 * @param affectedAccountId
	 *            the identifier of the account for which the activity entries must be found.
	 * @param position
	 *            the position of the activity entry to start with.
	 * @param limit
	 *            the maximum number of activity entries to be returned.
	 * @return the window of activity entries.
	 */
	Window<AccountActivityEntry> findAllByAccountId(AggregateReference<Account, UUID> affectedAccountId, KeysetScrollPosition position, int limit);

	/**
	 * Finds the account creation associated with the given activity id.
	 *
	 * @param activityId
	 *            the activity id.
	 * @return the found account creation event if it exists.
	 */
	Optional<AccountCreationActivityEntry> findAccountCreationActivityEntryByActivityId(UUID activityId);

	/**
	 * Finds the account activation or deactivation event associated with the given activity id.
	 *
	 * @param activityId
	 *            the activity id.
	 * @return the found account activation or deactivation event if it exists.
	 */
	Optional<AccountEnablementActivityEntry> findAccountEnablementActivityEntryByActivityId(UUID activityId);

	/**
	 * Finds the account password reset event associated with the given activity id.
	 *
	 * @param activityId
	 *            the activity id.
	 * @return the found password reset event if it exists.
	 */
	Optional<AccountPasswordResetActivityEntry> findAccountPasswordResetActivityEntryByActivityId(UUID activityId);

}
