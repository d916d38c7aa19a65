/*
 * Spring Data JDBC repository for OAuth consumer tokens in the oauth_consumer_tokens table, keyed
 * by UUID. Its custom SQL queries look tokens up by account, by token value, by consumer key, or
 * by consumer key and account together.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.repositories;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumerToken;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOAuthConsumerTokenRepository extends ListCrudRepository<OAuthConsumerToken, UUID> {
    @Query("""
            SELECT *
            FROM oauth_consumer_tokens t
            WHERE t.account_id = :accountId
            """)
    List<OAuthConsumerToken> findAllByAccountId(UUID accountId);

    /**
     * Filters on the token value alone, not scoped to any consumer or account; gives an empty
     * Optional when nothing matches.
     */
    @Query("""
            SELECT *
            FROM oauth_consumer_tokens t
            WHERE t.token = :token
            """)
    Optional<OAuthConsumerToken> findByToken(String token);

    /**
     * Narrows to one account's token for a single consumer, giving an empty Optional when there is
     * none.
     */
    @Query("""
            SELECT *
            FROM oauth_consumer_tokens t
            WHERE t.account_id = :accountId
            AND t.consumer_key = :consumerKey
            """)
    Optional<OAuthConsumerToken> findByConsumerKeyAndAccountId(String consumerKey, UUID accountId);

    /**
     * Lists tokens for one consumer key across every account; an empty list when none exist.
     */
    @Query("""
            SELECT *
            FROM oauth_consumer_tokens t
            WHERE t.consumer_key = :consumerKey
            """)
    List<OAuthConsumerToken> findAllByConsumerKey(String consumerKey);

}
