/*
 * Marker type that groups webhook domain events under the Sirius Web domain event contract.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

public interface IWebhookEvent extends IDomainEvent {
}
