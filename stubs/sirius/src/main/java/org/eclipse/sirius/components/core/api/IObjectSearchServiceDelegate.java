// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.Optional;

/**
 * Finds the objects of the editing contexts and ids it can handle.
 */
public interface IObjectSearchServiceDelegate {

    boolean canHandle(IEditingContext editingContext, String objectId);

    Optional<Object> getObject(IEditingContext editingContext, String objectId);
}
