// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;

/**
 * The metadata of a representation have been updated.
 */
public record RepresentationMetadataUpdatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy, @NotNull RepresentationMetadata representationMetadata) implements IRepresentationDataEvent {
}
