/*
 * Read-only lookup of a project's webhooks. It passes the project id straight to the repository's
 * project_id query and returns that list unchanged, empty when the project has none.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories.IProjectWebhookRepository;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IProjectWebhookSearchService;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class ProjectWebhookSearchService implements IProjectWebhookSearchService {

    private final IProjectWebhookRepository projectWebhookRepository;

    public ProjectWebhookSearchService(IProjectWebhookRepository projectWebhookRepository) {
        this.projectWebhookRepository = Objects.requireNonNull(projectWebhookRepository);
    }

    @Override
    public List<ProjectWebhook> findAll(String projectId) {
        return this.projectWebhookRepository.findAllByProjectId(projectId);
    }

}
