/*
 * Spring Data JDBC repository for UserFriendPAT. It has the inherited CRUD and paging methods plus
 * two hand-written SQL queries on user_friend_pat: one by account_id and one by account_id and
 * host.
 */
package fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.repositories;

import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.data.repository.ListPagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IUserFriendPATRepository extends ListPagingAndSortingRepository<UserFriendPAT, UUID>, ListCrudRepository<UserFriendPAT, UUID> {

    /**
     * Matches the host exactly. Because the result is an Optional, two rows with the same account
     * and host make Spring Data fail with an incorrect-result-size error rather than pick one.
     */
    @Query("""
    SELECT *
    FROM user_friend_pat ufak
    WHERE ufak.account_id = :accountId
    AND ufak.host = :host
    """)
    Optional<UserFriendPAT> findByAccountIdAndHost(UUID accountId, String host);

    @Query("""
    SELECT *
    FROM user_friend_pat ufak
    WHERE ufak.account_id = :accountId
    """)
    List<UserFriendPAT> findByAccountId(UUID accountId);

}
