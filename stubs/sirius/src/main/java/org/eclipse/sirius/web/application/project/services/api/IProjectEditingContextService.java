// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services.api;

import java.util.Optional;

/**
 * Maps projects to their editing context and back.
 */
public interface IProjectEditingContextService {

    Optional<String> getEditingContextId(String projectId);

    Optional<String> getProjectId(String editingContextId);
}
