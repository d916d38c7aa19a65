/*
 * Looks up a model's snapshot at a commit by asking the full resource state search service for the
 * exact URIs "<modelId>/i" and "<modelId>/d", then folding the states that have data into a
 * ModelSnapshot with the injected collector.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;
import fr.brarivan.perseus.server.services.api.model.IModelID;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelSnapshotSearchService;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.api.IFullResourceStateSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ModelSnapshotSearchService implements IModelSnapshotSearchService {

	private final IFullResourceStateSearchService fullResourceStateSearchService;
	private final ModelSnapshotCollector snapshotCollector;

	public ModelSnapshotSearchService(IFullResourceStateSearchService fullResourceStateSearchService,
			ModelSnapshotCollector snapshotCollector) {
		this.fullResourceStateSearchService = Objects.requireNonNull(fullResourceStateSearchService);
		this.snapshotCollector = Objects.requireNonNull(snapshotCollector);
	}

	@Override
	public Optional<ModelSnapshot> findModelSnapshot(IModelID modelId, ICommit commit) {
		// Model 12 gives the URIs "12/i" and "12/d"; object states are not requested.
		List<? extends IFullResourceState> states = fullResourceStateSearchService.findActiveStatesByCommitAndUri(
				commit.getId(),
				List.of(Long.toString(modelId.getModelId()) + "/i", Long.toString(modelId.getModelId()) + "/d")); //$NON-NLS-1$

		ModelSnapshot result = null;
		// With no active state the result is empty. Otherwise states without data are dropped
		// before collecting, so states that exist but all lack data still yield a snapshot built
		// from an empty builder.
		if (!states.isEmpty()) {
			result = states.stream().filter(rfs -> rfs.getState().isPresent()).collect(snapshotCollector);
		}

		return Optional.ofNullable(result);
	}
}
