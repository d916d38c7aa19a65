// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.infrastructure.configuration.mvc;

/**
 * Tells whether a path is served by the backend rather than by the frontend's index page.
 */
public interface IBackendPathPredicate {

    boolean isBackendPath(String path);
}
