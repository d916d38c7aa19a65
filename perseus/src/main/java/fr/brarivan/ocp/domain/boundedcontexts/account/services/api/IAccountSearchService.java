/*
 * Declares read access to accounts: single lookups by username, id or OAuth2 identity, total and
 * enablement counts, offset pages, keyset windows ordered by username, and a filter that keeps
 * enabled accounts. The nested NoOp answers every call with an empty result or zero and touches no
 * storage.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service used to retrieve {@link Account} entities.
 *
 **/
public interface IAccountSearchService {

    Optional<Account> findByUsername(String username);

    Page<Account> findAll(Pageable pageable);

    /**
     * Looks up several accounts at once by their ids.
     */
    List<Account> findAllById(List<UUID> accountIds);

    /**
     * An account is identified by both the registration id and the id within that registration.
     */
    Optional<Account> findByOauth2Id(String registrationId, String oauth2Id);

    /**
     * Counts the accounts whose enabled flag equals the argument.
     */
    long countByEnablement(boolean enablement);

    Optional<Account> findById(UUID accountId);

    /**
     * One window of accounts ordered by username, from the keyset position (key "username"); the
     * filter's "name" entry, when given, keeps the accounts whose username or name contains it.
     */
    Window<Account> findAll(KeysetScrollPosition position, int limit, Map<String, Object> filter);

    /**
     * Counts all accounts, whether enabled or not.
     */
    long count();

    /**
     * Keeps the given accounts that are enabled.
     */
    List<AggregateReference<Account, UUID>> findAllEnabledByIds(List<AggregateReference<Account, UUID>> accountIds);

    /**
     * Returns empty values rather than null, so callers can use its results without null checks.
     */
    class NoOp implements IAccountSearchService {

        @Override
        public Optional<Account> findByUsername(String username) {
            return Optional.empty();
        }

        @Override
        public Page<Account> findAll(Pageable pageable) {
            return Page.empty();
        }

        @Override
        public List<Account> findAllById(List<UUID> accountIds) {
            return List.of();
        }

        @Override
        public Optional<Account> findByOauth2Id(String registrationId, String oauth2Id) {
            return Optional.empty();
        }

        @Override
        public long countByEnablement(boolean enablement) {
            return 0;
        }

        @Override
        public Optional<Account> findById(UUID accountId) {
            return Optional.empty();
        }

        @Override
        public Window<Account> findAll(KeysetScrollPosition position, int limit, Map<String, Object> filter) {
            // The window holds no accounts, its position function gives back the requested
            // position for every index, and both flags are false.
            return new Window<>(List.of(), index -> position, false, false);
        }

        @Override
        public long count() {
            return 0;
        }

        @Override
        public List<AggregateReference<Account, UUID>> findAllEnabledByIds(List<AggregateReference<Account, UUID>> accountIds) {
            // Returns an empty list even when ids are given, as if none of them were enabled.
            return List.of();
        }
    }
}
