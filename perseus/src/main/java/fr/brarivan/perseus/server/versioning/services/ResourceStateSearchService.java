/*
 * Answers branch-head lookups by passing the branch's id and the requested URIs straight to the
 * resource-state repository, with no filtering or conversion of its own.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.api.IResourceStateSearchService;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.util.Collection;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class ResourceStateSearchService implements IResourceStateSearchService {

	private final IResourceStateRepository resourceStateRepository;

	public ResourceStateSearchService(IResourceStateRepository resourceStateRepository) {
		// Fails fast with a NullPointerException at construction if no repository is supplied.
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
	}

	@Override
	public Collection<? extends IResourceState> findHeadResourceStates(IBranch branch, Collection<String> uris) {
		// A null branch throws here, before the repository is reached.
		return resourceStateRepository.findLatestByBranch(branch.getId(), uris);
	}

}
