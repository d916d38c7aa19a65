/*
 * Reads accounts for the rest of the domain, mostly by passing queries straight to the account
 * repository. Two methods add logic of their own: a keyset-paginated window over accounts, keyed
 * by username and filtered by name, and a lookup that keeps only the enabled accounts among given
 * references, skipping the query when there are none.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Service used to retrieve {@link Account} entities.
 */
@Service
public class AccountSearchService implements IAccountSearchService {

    private final IAccountRepository accountRepository;

    public AccountSearchService(IAccountRepository accountRepository) {
        this.accountRepository = Objects.requireNonNull(accountRepository);
    }

    @Override
    public Optional<Account> findByUsername(String username) {
        return this.accountRepository.findByUsername(username);
    }

    @Override
    public Page<Account> findAll(Pageable pageable) {
        return this.accountRepository.findAll(pageable);
    }

    @Override
    public List<Account> findAllById(List<UUID> accountIds) {
        return this.accountRepository.findAllById(accountIds);
    }

    @Override
    public Optional<Account> findByOauth2Id(String registrationId, String oauth2Id) {
        return this.accountRepository.findByOauth2Id(registrationId, oauth2Id);
    }

    @Override
    public long countByEnablement(boolean enablement) {
        return this.accountRepository.countByEnablement(enablement);
    }

    @Override
    public Optional<Account> findById(UUID accountId) {
        return this.accountRepository.findById(accountId);
    }

    @Override
    public Window<Account> findAll(KeysetScrollPosition position, int limit, Map<String, Object> filter) {
        // A non-positive limit returns this empty window without any query: no items and neither a
        // next nor a previous page.
        Window<Account> window = new Window<>(List.of(), index -> position, false, false);
        if (limit > 0) {
            // Only a String under the "name" key filters; a null map, a missing key or a value of
            // another type means no name filter.
            String name = Optional.ofNullable(filter).map(map -> map.get("name")).filter(String.class::isInstance).map(String.class::cast).orElse(null);
            // The cursor is the username stored in the scroll position; a missing or non-String
            // key means there is no cursor.
            Object cursor = position.getKeys().get("username");
            // Backward reading needs both a String cursor and a backward direction; a backward
            // position without a usable cursor falls through to a forward read from the start.
            if (cursor instanceof String cursorUsername && position.scrollsBackward()) {
                // One row beyond the limit is fetched only to learn whether another page exists:
                // with limit 10, 11 rows mean there is a previous page, and 10 are kept.
                List<Account> accounts = new ArrayList<>(this.accountRepository.findAllBeforeUsername(cursorUsername, name, limit + 1));
                boolean hasPrevious = accounts.size() > limit;
                accounts = new ArrayList<>(accounts.subList(0, Math.min(accounts.size(), limit)));
                // Reversal comes after truncation, so the kept rows come out in the opposite order
                // from the repository's; scrolling back from a cursor always reports a following
                // page.
                Collections.reverse(accounts);
                window = new Window<>(accounts, index -> position, true, hasPrevious);
            } else {
                // Forward reads start after the cursor, or from the beginning when there is none;
                // a previous page is reported exactly when a cursor was given. With limit 10 and 7
                // rows returned, hasNext is false and all 7 are kept.
                String after = cursor instanceof String cursorUsername ? cursorUsername : null;
                List<Account> accounts = this.accountRepository.findAllAfterUsername(after, name, limit + 1);
                boolean hasNext = accounts.size() > limit;
                window = new Window<>(accounts.subList(0, Math.min(accounts.size(), limit)), index -> position, hasNext, after != null);
            }
        }
        return window;
    }

    @Override
    public long count() {
        return this.accountRepository.count();
    }

    @Override
    public List<AggregateReference<Account, UUID>> findAllEnabledByIds(List<AggregateReference<Account, UUID>> accountIds) {
        // An empty input returns an empty list without a query; otherwise the ids are unwrapped
        // for the repository and its results wrapped back into references, in the order the
        // repository returns them.
        List<AggregateReference<Account, UUID>> enabledAccountIds = List.of();
        if (!accountIds.isEmpty()) {
            enabledAccountIds = this.accountRepository.findAllEnabledIdsByIds(accountIds.stream().map(AggregateReference::getId).toList()).stream()
                    .<AggregateReference<Account, UUID>>map(AggregateReference::to)
                    .toList();
        }
        return enabledAccountIds;
    }
}
