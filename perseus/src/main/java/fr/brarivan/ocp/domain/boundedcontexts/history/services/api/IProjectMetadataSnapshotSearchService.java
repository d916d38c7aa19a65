/*
 * Declares a lookup of at most one project metadata snapshot by project id and instant, returned
 * as an Optional.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;

import java.time.Instant;
import java.util.Optional;

public interface IProjectMetadataSnapshotSearchService {

	Optional<ProjectMetadataSnapshot> findByProjectIdAndTimestamp(String projectId, Instant timestamp);

}
