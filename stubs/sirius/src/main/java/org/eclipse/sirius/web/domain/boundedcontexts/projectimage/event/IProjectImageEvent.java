// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.projectimage.event;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * An event of the project image bounded context.
 */
public interface IProjectImageEvent extends IDomainEvent {
}
