/*
 * Spring Data repository for IOslcLinkingConfiguration entities keyed by UUID; getByProjectId
 * returns Optional, so callers must handle a project that has none.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IOslcLinkingConfiguration;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IOslcLinkingConfigurationRepository extends ListCrudRepository<IOslcLinkingConfiguration, UUID> {

	Optional<IOslcLinkingConfiguration> getByProjectId(String projectId);

}
