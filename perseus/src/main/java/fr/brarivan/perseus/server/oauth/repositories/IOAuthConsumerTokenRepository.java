/*
 * Spring Data repository giving list-returning CRUD access to stored OAuth consumer tokens, keyed
 * by a string ID, with no extra queries.
 */
package fr.brarivan.perseus.server.oauth.repositories;

import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumerToken;

import org.springframework.data.repository.ListCrudRepository;

public interface IOAuthConsumerTokenRepository extends ListCrudRepository<IOAuthConsumerToken, String> {

}
