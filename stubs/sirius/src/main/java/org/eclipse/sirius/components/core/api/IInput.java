// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * An input sent by a client, identified by its id so the payload can answer it.
 */
public interface IInput extends ICause {
}
