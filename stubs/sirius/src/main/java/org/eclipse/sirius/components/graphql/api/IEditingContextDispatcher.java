// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.graphql.api;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;

import reactor.core.publisher.Mono;

/**
 * Hands an input to the editing context it targets and answers with the payload its handler emits.
 */
public interface IEditingContextDispatcher {

    Mono<IPayload> dispatchMutation(String editingContextId, IInput input);
}
