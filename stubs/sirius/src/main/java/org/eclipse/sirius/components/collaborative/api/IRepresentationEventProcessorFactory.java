// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import java.util.Optional;

import org.eclipse.sirius.components.core.api.IEditingContext;

/**
 * Creates the event processor of the representations it can handle.
 */
public interface IRepresentationEventProcessorFactory {

    boolean canHandle(IEditingContext editingContext, String representationId);

    Optional<IRepresentationEventProcessor> createRepresentationEventProcessor(IEditingContext editingContext, String representationId);
}
