package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IRepresentationMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotSearchService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class RepresentationMetadataSnapshotSearchService implements IRepresentationMetadataSnapshotSearchService {
    /**
     * The only dependency: every query goes straight to this repository, and the service keeps no
     * state of its own.
     */
    private final IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository;

    public RepresentationMetadataSnapshotSearchService(IRepresentationMetadataSnapshotRepository representationMetadataSnapshotRepository) {
        this.representationMetadataSnapshotRepository = Objects.requireNonNull(representationMetadataSnapshotRepository);
    }

    @Override
    public List<RepresentationMetadataSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp) {
        List<RepresentationMetadataSnapshot> allSnapshots = this.representationMetadataSnapshotRepository.findAllByProjectIdAndTimestamp(projectId, timestamp);

        Map<UUID, RepresentationMetadataSnapshot> currentSnapshots = new LinkedHashMap<>();
        for (RepresentationMetadataSnapshot snapshot : allSnapshots) {
            UUID representationDataId = snapshot.getRepresentationMetadataId();
            if (currentSnapshots.containsKey(representationDataId)) {
                RepresentationMetadataSnapshot current = currentSnapshots.get(representationDataId);
                // The comparison is strict, so when two snapshots of one id have equal instants,
                // the earlier entry in the list stays.
                if (snapshot.getCreatedOn().isAfter(current.getCreatedOn())) {
                    currentSnapshots.put(representationDataId, snapshot);
                }
            } else {
                currentSnapshots.put(representationDataId, snapshot);
            }
        }

        // An empty repository result yields an empty, unmodifiable list.
        return currentSnapshots.values().stream().toList();
    }
}
