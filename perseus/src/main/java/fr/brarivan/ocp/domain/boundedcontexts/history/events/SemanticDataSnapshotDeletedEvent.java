/*
 * Records that a semantic data snapshot was deleted. It is a plain history event and, unlike the
 * other snapshot-deleted events, exposes no project id accessor.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public record SemanticDataSnapshotDeletedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull SemanticDataSnapshot semanticDataSnapshot) implements IHistoryEvent {
}
