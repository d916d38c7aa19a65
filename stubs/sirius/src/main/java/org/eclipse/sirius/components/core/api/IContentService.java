// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.List;

/**
 * Gives the contents of an object.
 */
public interface IContentService {

    List<Object> getContents(Object object);
}
