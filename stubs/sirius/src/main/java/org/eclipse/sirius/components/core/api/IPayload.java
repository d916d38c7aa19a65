// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.UUID;

/**
 * The answer to an input: carries the id of the input it answers.
 */
public interface IPayload {

    UUID id();
}
