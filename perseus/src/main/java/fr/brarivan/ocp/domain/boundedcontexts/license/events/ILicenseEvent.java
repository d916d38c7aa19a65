/*
 * Common type for license events, extending the shared domain event interface.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface ILicenseEvent extends IDomainEvent {
}
