// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.Optional;

/**
 * Finds editing contexts by id.
 */
public interface IEditingContextSearchService {

    Optional<IEditingContext> findById(String editingContextId);
}
