/*
 * Declares a query returning, as a list, every representation metadata snapshot of a project at a
 * given instant.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.time.Instant;
import java.util.List;

public interface IRepresentationMetadataSnapshotSearchService {

	List<RepresentationMetadataSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp);

}
