/*
 * Declares a lookup of at most one semantic data snapshot by project id and instant, returned as
 * an Optional.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import java.time.Instant;
import java.util.Optional;

public interface ISemanticDataSnapshotSearchService {

	Optional<SemanticDataSnapshot> findByProjectIdAndTimestamp(String projectId, Instant time);

}
