/*
 * Looks up a project's semantic data snapshot for a given timestamp by passing the query straight
 * to the snapshot repository.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.ISemanticDataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotSearchService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class SemanticDataSnapshotSearchService implements ISemanticDataSnapshotSearchService {
    private final ISemanticDataSnapshotRepository semanticDataSnapshotRepository;

    public SemanticDataSnapshotSearchService(ISemanticDataSnapshotRepository semanticDataSnapshotRepository) {
        this.semanticDataSnapshotRepository = Objects.requireNonNull(semanticDataSnapshotRepository);
    }

    @Override
    public Optional<SemanticDataSnapshot> findByProjectIdAndTimestamp(String projectId, Instant timestamp) {
        // No filtering or selection happens at this layer: the repository alone decides which
        // snapshot matches, and an empty Optional passes through unchanged.
        return this.semanticDataSnapshotRepository.findByProjectIdAndTimestamp(projectId, timestamp);
    }
}
