package fr.brarivan.ocp.domain.boundedcontexts.activity.events;

import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountEnablementActivityEntry;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * Event emitted when an AccountEnablementActivityEntry has been created.
 *
 */
@SuppressWarnings("checkstyle:HiddenField")
public record AccountEnablementActivityEntryCreatedEvent(@NotNull UUID id,
                                                         @NotNull Instant createdOn,
                                                         @NotNull ICause causedBy,
                                                         @NotNull AccountEnablementActivityEntry accountEnablementActivityEntry) implements IActivityEvent {
}
