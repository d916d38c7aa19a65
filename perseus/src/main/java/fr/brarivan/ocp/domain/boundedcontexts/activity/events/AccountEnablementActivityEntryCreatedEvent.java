package fr.brarivan.ocp.domain.boundedcontexts.activity.events;

import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * Event emitted when an AccountEnablementActivityEntry has been created.
 *
 */
@SuppressWarnings("checkstyle:HiddenField")
public record AccountEnablementActivityEntryCreatedEvent(@NotNull UUID id,
                                                         @NotNull Instant createdOn,
                                                         @NotNull ICause causedBy,
                                                         @NotNull AccountEnablementActivityEntry accountEnablementActivityEntry) implements IDomainEvent {
}
