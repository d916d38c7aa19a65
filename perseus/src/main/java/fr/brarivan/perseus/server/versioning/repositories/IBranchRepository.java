/*
 * Spring Data repository for branches keyed by UUID. Its extra finders return lists, so a title
 * lookup within one history can yield zero, one or several branches.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.IBranch;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Interface for accessing {@link IBranch} objects
 *
 */
public interface IBranchRepository extends ListCrudRepository<IBranch, UUID> {

	List<IBranch> findByTitleAndHistoryId(String title, UUID historyId);

	List<IBranch> findByHistoryId(UUID historyId);
}
