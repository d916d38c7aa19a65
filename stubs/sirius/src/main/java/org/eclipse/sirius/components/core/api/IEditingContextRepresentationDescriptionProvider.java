// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.List;

import org.eclipse.sirius.components.representations.IRepresentationDescription;

/**
 * Contributes representation descriptions to an editing context.
 */
public interface IEditingContextRepresentationDescriptionProvider {

    List<IRepresentationDescription> getRepresentationDescriptions(IEditingContext editingContext);
}
