// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

/**
 * Gives the id and kind of an object.
 */
public interface IIdentityService {

    String getId(Object object);

    String getKind(Object object);
}
