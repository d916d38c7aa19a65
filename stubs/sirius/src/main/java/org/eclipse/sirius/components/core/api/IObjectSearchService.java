// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.Optional;

/**
 * Finds an object of an editing context by its id.
 */
public interface IObjectSearchService {

    Optional<Object> getObject(IEditingContext editingContext, String objectId);
}
