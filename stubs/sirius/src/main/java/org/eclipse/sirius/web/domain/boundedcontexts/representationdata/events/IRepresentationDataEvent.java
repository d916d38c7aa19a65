// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * An event of the representation data bounded context.
 */
public interface IRepresentationDataEvent extends IDomainEvent {
}
