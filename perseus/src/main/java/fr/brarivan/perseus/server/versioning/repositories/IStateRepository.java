/*
 * Spring Data repository for stored states keyed by a hash string, with one query that reports
 * which of a set of hashes are already stored.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.IState;

import java.util.Set;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Interface for accessing {@link IState} objects
 *
 */
public interface IStateRepository extends ListCrudRepository<IState, String> {

	public Set<String> findExistingHashesAmong(Set<String> hashes);
}
