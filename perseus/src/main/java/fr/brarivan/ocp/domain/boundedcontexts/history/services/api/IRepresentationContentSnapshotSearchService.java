/*
 * Declares a query returning, as a list, every representation content snapshot of a project at a
 * given instant.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;

import java.time.Instant;
import java.util.List;

public interface IRepresentationContentSnapshotSearchService {

	List<RepresentationContentSnapshot> findAllByProjectIdAndTimestamp(String projectId, Instant timestamp);

}
