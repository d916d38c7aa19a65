/*
 * Spring Data repository for baselines keyed by UUID. On top of the standard list-based CRUD
 * operations, it adds lookups by history and by branch, and a bulk delete by branch.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.IBaseline;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Interface for accessing {@link IBaseline} objects
 *
 */
public interface IBaselineRepository extends ListCrudRepository<IBaseline, UUID> {

	List<IBaseline> findByHistoryId(UUID historyId);

	List<IBaseline> findAllByBranchId(UUID branchId);

	void deleteAllByBranchId(UUID branchId);
}
