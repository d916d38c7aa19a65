// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.List;

import org.eclipse.sirius.components.core.api.labels.StyledString;

/**
 * Gives the label and images of the objects it can handle.
 */
public interface ILabelServiceDelegate {

    boolean canHandle(Object object);

    StyledString getStyledLabel(Object object);

    List<String> getImagePaths(Object object);
}
