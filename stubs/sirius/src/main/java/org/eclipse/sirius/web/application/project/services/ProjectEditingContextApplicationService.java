// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextApplicationService;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gives the editing context of a project to the controllers; the stand-in keeps one semantic data per project, so
 * only a null name or "main" finds it.
 */
@Service
public class ProjectEditingContextApplicationService implements IProjectEditingContextApplicationService {

    private final IProjectEditingContextService projectEditingContextService;

    public ProjectEditingContextApplicationService(IProjectEditingContextService projectEditingContextService) {
        this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<String> getEditingContextId(String projectId, String name) {
        Optional<String> result = Optional.empty();
        if (name == null || "main".equals(name)) {
            result = this.projectEditingContextService.getEditingContextId(projectId);
        }
        return result;
    }
}
