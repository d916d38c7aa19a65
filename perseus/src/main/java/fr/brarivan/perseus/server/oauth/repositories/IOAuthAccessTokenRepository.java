/*
 * Spring Data repository of stored OAuth access tokens, keyed by a string ID, with lookup and
 * removal by friend key and account.
 */
package fr.brarivan.perseus.server.oauth.repositories;

import fr.brarivan.perseus.server.oauth.entities.IOAuthAccessToken;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IOAuthAccessTokenRepository extends ListCrudRepository<IOAuthAccessToken, String> {
    
    public Optional<IOAuthAccessToken> findByFriendAndAccountId(String friendKey, UUID accountId);
    
    public void deleteByFriendAndAccountId(String friendKey, UUID accountId);
    
}
