/*
 * Spring Data JDBC repository for OAuth access tokens in the oauth_access_tokens table, keyed by
 * UUID. It adds hand-written SQL lookups to the inherited CRUD methods, so a token can be found by
 * friend key plus account, or by friend key plus token value.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.repositories;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthAccessToken;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOAuthAccessTokenRepository extends ListCrudRepository<OAuthAccessToken, UUID> {
    /**
     * Returns an empty Optional when that account holds no token for the given friend key.
     */
    @Query("""
            SELECT *
            FROM oauth_access_tokens t
            WHERE t.friend_key = :oauthFriendKey
            AND t.account_id = :accountId
            """)
    Optional<OAuthAccessToken> findByFriendAndAccountId(String oauthFriendKey, UUID accountId);

    /**
     * Matches on both columns, so the same token string stored under another friend key is not
     * returned.
     */
    @Query("""
            SELECT *
            FROM oauth_access_tokens t
            WHERE t.friend_key = :oauthFriendKey
            AND t.token = :token
            """)
    Optional<OAuthAccessToken> findByFriendKeyAndToken(String oauthFriendKey, String token);

    @Query("""
            SELECT *
            FROM oauth_access_tokens t
            WHERE t.account_id = :accountId
            """)
    List<OAuthAccessToken> findAllByAccountId(UUID accountId);

    /**
     * Lists tokens for one friend key across every account; an unknown key gives an empty list.
     */
    @Query("""
            SELECT *
            FROM oauth_access_tokens t
            WHERE t.friend_key = :oauthFriendKey
            """)
    List<OAuthAccessToken> findAllByFriendKey(String oauthFriendKey);
}
