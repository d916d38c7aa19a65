/*
 * Narrows the snapshots that the repository returns for a project and a timestamp down to one per
 * representation content id, keeping the one with the latest creation instant.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationContentSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotSearchService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class RepresentationContentSnapshotSearchService implements IRepresentationContentSnapshotSearchService {
    private final IRepresentationContentSnapshotRepository representationContentSnapshotRepository;

    public RepresentationContentSnapshotSearchService(IRepresentationContentSnapshotRepository representationContentSnapshotRepository) {
        this.representationContentSnapshotRepository = Objects.requireNonNull(representationContentSnapshotRepository);
    }

    @Override
    public List<RepresentationContentSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp) {
        List<RepresentationContentSnapshot> allSnapshots = this.representationContentSnapshotRepository.findAllByProjectIdAndTimestamp(projectId, timestamp);

        // The LinkedHashMap keeps each id in the order it first appears in the repository result,
        // so the returned list follows that order. For example, [X at t1, Y at t2, X at t3] gives
        // [X at t3, Y at t2].
        Map<UUID, RepresentationContentSnapshot> currentSnapshots = new LinkedHashMap<>();
        for (RepresentationContentSnapshot snapshot : allSnapshots) {
            UUID representationDataId = snapshot.getRepresentationContentId();
            if (currentSnapshots.containsKey(representationDataId)) {
                RepresentationContentSnapshot current = currentSnapshots.get(representationDataId);
                // isAfter is strict, so when two snapshots of the same id share a createdOn value,
                // the one met first is kept.
                if (snapshot.getCreatedOn().isAfter(current.getCreatedOn())) {
                    currentSnapshots.put(representationDataId, snapshot);
                }
            } else {
                currentSnapshots.put(representationDataId, snapshot);
            }
        }

        // An empty repository result gives an empty list, and Stream.toList returns an
        // unmodifiable list.
        return currentSnapshots.values().stream().toList();
    }
}
