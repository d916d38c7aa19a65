/*
 * Spring Data list-based CRUD over friends keyed by a string, plus one derived query.
 */
package fr.brarivan.perseus.server.oauth.repositories;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.Optional;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Repository used to persist Perseus OAuth friends.
 */
public interface IOAuthFriendRepository extends ListCrudRepository<IOAuthFriend, String> {

    /**
     * Derived query on the rootServicesUrl property; empty when no friend matches.
     */
    public Optional<IOAuthFriend> findByRootServicesUrl(String rootServicesUrl);

}
