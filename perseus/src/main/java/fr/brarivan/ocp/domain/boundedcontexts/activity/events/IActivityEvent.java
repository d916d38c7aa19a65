/*
 * Groups the four activity entry creation events under the domain event type.
 */
package fr.brarivan.ocp.domain.boundedcontexts.activity.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface IActivityEvent extends IDomainEvent {
}
