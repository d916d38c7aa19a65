/*
 * Declares how an account's activity feed is read: a keyset-paginated window of activity entry
 * DTOs, starting from the given scroll position and sized by limit.
 */
package fr.brarivan.ocp.application.activity.services.api;

import fr.brarivan.ocp.application.activity.dto.IActivityEntryDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Reads the activity entries of accounts.
 */
public interface IActivityEntryApplicationService {

    Window<IActivityEntryDTO> findAccountActivityEntries(AggregateReference<Account, UUID> account, KeysetScrollPosition position, int limit);

}
