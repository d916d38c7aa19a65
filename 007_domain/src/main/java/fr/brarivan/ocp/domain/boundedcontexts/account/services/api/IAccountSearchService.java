package fr.brarivan.ocp.domain.boundedcontexts.account.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service used to retrieve {@link Account} entities.
 *
 **/
public interface IAccountSearchService {

    Optional<Account> findByUsername(String username);

    Page<Account> findAll(Pageable pageable);

    /**
     * The result may hold fewer accounts than ids when some ids match no account.
     */
    List<Account> findAllById(List<UUID> accountIds);

    Optional<Account> findByOauth2Id(String registrationId, String oauth2Id);

    /**
     * Counts enabled accounts when true, disabled ones when false.
     */
    long countByEnablement(boolean enablement);

    /**
     * Stub implementation that reports nothing: empty results and a count of zero.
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
    }
}
