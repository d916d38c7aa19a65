package fr.brarivan.ocp.application.projects.services;

import java.util.List;

import org.eclipse.sirius.web.application.project.services.api.IProjectTemplateProvider;
import org.eclipse.sirius.web.application.project.services.api.ProjectTemplate;
import org.springframework.stereotype.Service;

/**
 * Provides the template that owned projects are created from: a blank project, without nature.
 *
 */
@Service
public class ProjectTemplateProvider implements IProjectTemplateProvider {

    public static final String BLANK_PROJECT_TEMPLATE_ID = "blank-project";

    @Override
    public List<ProjectTemplate> getProjectTemplates() {
        return List.of(new ProjectTemplate(BLANK_PROJECT_TEMPLATE_ID, List.of()));
    }
}
