/*
 * Spring Data repository of histories keyed by UUID; findByProjectId returns a list because one
 * project can own several histories.
 */
package fr.brarivan.perseus.server.versioning.repositories;

import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

/**
 * Interface for accessing {@link IHistory} objects
 *
 */
public interface IHistoryRepository extends ListCrudRepository<IHistory, UUID> {
	
	
	List<IHistory> findByProjectId(String projectId);

}
