/*
 * Spring Data repository for IModelHistory entities keyed by ModelHistoryID, adding Optional
 * lookups by a long model id or by a UUID branch id.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IModelHistory;
import fr.brarivan.perseus.server.ModelHistoryID;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IModelHistoryRepository extends ListCrudRepository<IModelHistory, ModelHistoryID> {
	Optional<IModelHistory> findByModelId(long id);

	Optional<IModelHistory> findByBranchId(UUID branchId);

}
