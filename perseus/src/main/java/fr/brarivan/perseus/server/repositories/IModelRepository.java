/*
 * Spring Data repository for IModel entities keyed by Long, adding a listing by project, a
 * project-scoped Optional lookup by id, and an Optional maximum value.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IModel;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.ListCrudRepository;

public interface IModelRepository extends ListCrudRepository<IModel, Long> {
	
	 Optional<Long > getMaxNumberOfModel();

    List<IModel> findAllByProjectId(String projectId);
	
	Optional<IModel> findByIdAndProjectId(long modelId, String projectId);

}
