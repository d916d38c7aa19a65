/*
 * Spring Data repository giving list-returning CRUD access to stored OAuth consumers, keyed by a
 * string ID.
 */
package fr.brarivan.perseus.server.oauth.repositories;

import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumer;

import org.springframework.data.repository.ListCrudRepository;

public interface IOAuthConsumerRepository extends ListCrudRepository<IOAuthConsumer, String> {
}
