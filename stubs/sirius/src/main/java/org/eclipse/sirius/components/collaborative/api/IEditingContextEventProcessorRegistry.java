// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import java.util.Optional;

/**
 * Keeps one event processor per editing context in use.
 */
public interface IEditingContextEventProcessorRegistry {

    Optional<IEditingContextEventProcessor> getOrCreateEditingContextEventProcessor(String editingContextId);
}
