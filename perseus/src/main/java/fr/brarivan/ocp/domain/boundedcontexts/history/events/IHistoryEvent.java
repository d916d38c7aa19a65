/*
 * Marks every history-related domain event as a Sirius Web domain event.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface IHistoryEvent extends IDomainEvent {
}
