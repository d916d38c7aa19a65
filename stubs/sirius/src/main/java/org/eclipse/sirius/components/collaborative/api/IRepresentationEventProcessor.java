// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.IRepresentationInput;
import org.eclipse.sirius.components.representations.IRepresentation;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

/**
 * Keeps one representation of an editing context up to date and streams it to its subscribers.
 */
public interface IRepresentationEventProcessor {

    IRepresentation getRepresentation();

    ISubscriptionManager getSubscriptionManager();

    void handle(Sinks.One<IPayload> payloadSink, Sinks.Many<ChangeDescription> changeDescriptionSink, IRepresentationInput representationInput);

    void refresh(ChangeDescription changeDescription);

    Flux<IPayload> getOutputEvents(IInput input);

    void dispose();
}
