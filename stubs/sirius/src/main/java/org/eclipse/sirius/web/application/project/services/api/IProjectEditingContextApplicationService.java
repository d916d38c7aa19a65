// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services.api;

import java.util.Optional;

/**
 * Gives the editing context of a project to the controllers.
 */
public interface IProjectEditingContextApplicationService {

    /**
     * The editing context of the project's semantic data of the given name, or of its main one when the name is null.
     */
    Optional<String> getEditingContextId(String projectId, String name);
}
