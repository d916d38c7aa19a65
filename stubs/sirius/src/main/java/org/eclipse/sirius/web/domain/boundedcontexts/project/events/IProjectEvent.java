// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project.events;

import org.eclipse.sirius.web.domain.events.IDomainEvent;

/**
 * An event of the project bounded context.
 */
public interface IProjectEvent extends IDomainEvent {
}
