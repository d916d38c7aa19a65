/*
 * Creates a project for a chosen owner from a chosen template. Once the permission check passes,
 * the first template whose id equals the input's templateId is looked up across all template
 * providers, its natures become a list of nature ids, and the creation service builds the project
 * under the input's name. The result becomes a success payload holding the project DTO, or an
 * error payload carrying the failure message or a not-found message, each tagged with the input
 * id.
 */
package fr.brarivan.ocp.application.projects.services;

import fr.brarivan.ocp.application.projects.dto.CreateOwnedProjectInput;
import fr.brarivan.ocp.application.projects.services.api.IOwnedProjectApplicationService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.application.project.dto.CreateProjectSuccessPayload;
import org.eclipse.sirius.web.application.project.services.api.IProjectMapper;
import org.eclipse.sirius.web.application.project.services.api.IProjectTemplateProvider;
import org.eclipse.sirius.web.application.project.services.api.ProjectTemplateNature;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectCreationService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Services for project management.
 *
 */
@Service
public class OwnedProjectApplicationService implements IOwnedProjectApplicationService {

    private final IProjectCreationService projectCreationService;

    /**
     * All injected template providers, searched in list order, so when two offer the same template
     * id the first in this list wins.
     */
    private final List<IProjectTemplateProvider> projectTemplateProviders;

    private final IProjectMapper projectMapper;

    private final IMessageService messageService;

    public OwnedProjectApplicationService(IProjectCreationService projectCreationService, List<IProjectTemplateProvider> projectTemplateProviders,
                                          IProjectMapper projectMapper, IMessageService messageService) {
        this.projectCreationService = Objects.requireNonNull(projectCreationService);
        this.projectTemplateProviders = Objects.requireNonNull(projectTemplateProviders);
        this.projectMapper = Objects.requireNonNull(projectMapper);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(null, 'Project', 'create') and ( hasPermission(#input.ownerId, 'User', 'create_project') or hasPermission(#input.ownerId, 'Organization', 'create_project') )")
    public IPayload createOwnedProject(CreateOwnedProjectInput input) {
        IPayload payload = null;
        var optionalProjectTemplate = this.projectTemplateProviders.stream()
                .map(IProjectTemplateProvider::getProjectTemplates)

                .flatMap(Collection::stream)
                .filter(template -> template.id().equals(input.templateId()))
                .findFirst();
        if (optionalProjectTemplate.isPresent()) {
            var projectTemplate = optionalProjectTemplate.get();
            var natures = projectTemplate.natures().stream().map(ProjectTemplateNature::id).toList();
            // The input itself is the creation input; e.g. a template with natures "a" and "b"
            // yields ["a", "b"].
            IResult<Project> result = this.projectCreationService.createProject(input, input.name(), natures);

            if (result instanceof Failure<Project> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success<Project> success) {
                payload = new CreateProjectSuccessPayload(input.id(), this.projectMapper.toDTO(success.data()));
            }
        } else {
            // Unknown template id: no creation is attempted and a not-found error payload is
            // returned.
            payload = new ErrorPayload(input.id(), this.messageService.notFound());
        }
        return payload;
    }
}
