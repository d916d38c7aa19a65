/*
 * Spring Data JDBC repository for OAuth friends keyed by a String identifier, adding a lookup by
 * rootservices URI to the inherited CRUD methods.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.repositories;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import java.util.Optional;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOAuthFriendRepository extends ListCrudRepository<OAuthFriend, String> {
    /**
     * Exact match on the rootservicesuri column; an empty Optional when no friend has that URI.
     */
    @Query("""
            SELECT *
            FROM oauth_friends f
            WHERE f.rootservicesuri = :rootServicesUri
            """)
    Optional<OAuthFriend> findByRootServicesUri(String rootServicesUri);
}
