package fr.brarivan.perseus.server.services.jobs;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * Marker interface for all job events.
 * 
 *
 */
public interface IJobEvent extends IDomainEvent {

}
