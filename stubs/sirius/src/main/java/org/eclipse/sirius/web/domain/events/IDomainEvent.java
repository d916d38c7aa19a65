// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.events;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;

/**
 * An event raised by a domain change. It is itself a cause, so changes made in reaction to it point back to it; its
 * own cause is {@link ICause#causedBy()}.
 */
public interface IDomainEvent extends ICause {

    Instant createdOn();
}
