/*
 * Spring Data JDBC repository for UserFriendApiKey rows keyed by UUID: the inherited methods cover
 * saving, paging and sorting, and the two queries filter user_friend_api_key on account_id alone
 * or with host. The named parameters bind from the method parameter names.
 */
package fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.repositories;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IUserFriendApiKeyRepository
        extends ListPagingAndSortingRepository<UserFriendApiKey, UUID>, ListCrudRepository<UserFriendApiKey, UUID> {

    /**
     * Expects at most one key per account and host. Several matching rows would make the single
     * Optional result fail.
     */
    @Query("""
            SELECT *
            FROM user_friend_api_key ufak
            WHERE ufak.account_id = :accountId
            AND ufak.host = :host
            """)
    Optional<UserFriendApiKey> findByAccountIdAndHost(UUID accountId, String host);

    /**
     * Every key of the account whatever its host, in no set order; an account with none gives an
     * empty list.
     */
    @Query("""
            SELECT *
            FROM user_friend_api_key ufak
            WHERE ufak.account_id = :accountId
            """)
    List<UserFriendApiKey> findByAccountId(UUID accountId);

}
