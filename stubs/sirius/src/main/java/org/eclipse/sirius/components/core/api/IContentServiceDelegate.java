// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.List;

/**
 * Gives the contents of the objects it can handle.
 */
public interface IContentServiceDelegate {

    boolean canHandle(Object object);

    List<Object> getContents(Object object);
}
