// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.events;

import java.util.UUID;

/**
 * Something that causes a change: an input, a request or an event. An event keeps the cause that raised it, so causes
 * form a chain that ends with a cause caused by nothing.
 */
public interface ICause {

    UUID id();

    /**
     * The cause of this cause, or null at the start of the chain.
     */
    default ICause causedBy() {
        return null;
    }
}
