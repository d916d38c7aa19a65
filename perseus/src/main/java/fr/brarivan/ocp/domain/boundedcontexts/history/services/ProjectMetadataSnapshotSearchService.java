/*
 * Looks up a project's metadata as it stood at a given instant, delegating to the snapshot
 * repository without changing anything.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectMetadataSnapshotRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotSearchService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ProjectMetadataSnapshotSearchService implements IProjectMetadataSnapshotSearchService {

    private final IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository;

    public ProjectMetadataSnapshotSearchService(IProjectMetadataSnapshotRepository projectMetadataSnapshotRepository) {
        this.projectMetadataSnapshotRepository = Objects.requireNonNull(projectMetadataSnapshotRepository);
    }

    @Override
    public Optional<ProjectMetadataSnapshot> findByProjectIdAndTimestamp(String projectId, Instant timestamp) {
        // The repository query keeps snapshots with created_on at or before the timestamp and
        // returns the newest one, so a snapshot created exactly at the timestamp matches; an empty
        // Optional means none existed by then.
        return this.projectMetadataSnapshotRepository.findByProjectIdAndTimestamp(projectId, timestamp);
    }
}
