// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.List;

/**
 * Validates the objects of an editing context.
 */
public interface IValidationService {

    List<Object> validate(IEditingContext editingContext);

    List<Object> validate(Object object, Object feature);
}
