// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services.api;

import java.util.List;

/**
 * Contributes project templates.
 */
public interface IProjectTemplateProvider {

    List<ProjectTemplate> getProjectTemplates();
}
