/*
 * Spring Data repository for IExtResource entities keyed by UUID, adding project-scoped lookups
 * that come in pairs, where one variant takes an extra config string and the other takes none.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IExtResource;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IExtResourceRepository extends ListCrudRepository<IExtResource, UUID> {
	Optional<IExtResource> findByProjectAndUriWithConfig(String projectId, String uri, String config);

	Optional<IExtResource> findByProjectAndUriWithNoConfig(String projectId, String uri);

	Collection<IExtResource> findByProjectAndModelWithNoConfig(String projectId, long modelId);

	Collection<IExtResource> findByProjectAndModelWithConfig(String projectId, long modelId, String config);

	/**
	 * Takes a collection of URIs and returns a List, so several resources resolve in one call
	 * instead of one lookup per URI.
	 */
	List<IExtResource> findByProjectAndUriListWithNoConfig(String projectId, Collection<String> uri);

	List<IExtResource> findByProjectAndUriListWithConfig(String projectId, Collection<String> uri, String config);

	boolean exists(String id);
}
