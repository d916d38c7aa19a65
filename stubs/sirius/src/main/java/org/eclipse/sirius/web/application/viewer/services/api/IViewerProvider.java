// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.viewer.services.api;

/**
 * Gives the object standing for the current user at the root of the GraphQL queries.
 */
public interface IViewerProvider {

    Object getViewer();
}
