/*
 * Plain Spring Data CRUD repository for OAuth consumers keyed by a String identifier, with no
 * extra queries.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts.repositories;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumer;

import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IOAuthConsumerRepository extends ListCrudRepository<OAuthConsumer, String> {
}
