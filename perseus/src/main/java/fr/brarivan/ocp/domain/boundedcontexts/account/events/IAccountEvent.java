/*
 * Groups the account event records, such as AccountCreatedEvent and AccountEnabledEvent, under the
 * domain event type.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface IAccountEvent extends IDomainEvent {
}
