/*
 * Root marker type for every event in this authorization events package.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface IAuthorizationEvent extends IDomainEvent {
}
