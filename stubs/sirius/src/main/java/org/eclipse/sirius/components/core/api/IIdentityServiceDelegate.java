// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

/**
 * Gives the id and kind of the objects it can handle.
 */
public interface IIdentityServiceDelegate {

    boolean canHandle(Object object);

    String getId(Object object);

    String getKind(Object object);
}
