package fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.event;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.JamaTypeMapping;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * This event is sent when a Jama Type Mapping has been created.
 * <p>
 * The event indicates the Jama type mapping that has been created.
 */
public record JamaTypeMappingCreatedEvent(@NotNull UUID id, @NotNull Instant createdOn, @NotNull ICause causedBy,
        @NotNull JamaTypeMapping jamaTypeMapping) implements IDomainEvent {

}
