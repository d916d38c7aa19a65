/*
 * Spring Data repository for IExtConfiguration entities keyed by UUID; ListCrudRepository supplies
 * list-returning CRUD, and both lookups return Optional for a missing match.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IExtConfiguration;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IExtConfigurationRepository extends ListCrudRepository<IExtConfiguration, UUID> {
	Optional<IExtConfiguration> findByProjectAndUri(String projectId, String uri);

	Optional<IExtConfiguration> findByModelId(long modelId);
}
