/*
 * Read-only lookup of a project's webhooks that passes straight through to the repository's
 * project-id SQL query, adding no filtering or ordering of its own.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories.IWebhookRepository;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IWebhookSearchService;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Webhook search service.
 *
 */
@Service
public class WebhookSearchService implements IWebhookSearchService {
    private final IWebhookRepository webhookRepository;

    public WebhookSearchService(IWebhookRepository webhookRepository) {
        this.webhookRepository = Objects.requireNonNull(webhookRepository);
    }

    @Override
    public List<Webhook> findAll(String projectId) {
        // The project id is passed unchanged; an id with no webhooks gives an empty list.
        return this.webhookRepository.findAllByProjectId(projectId);
    }
}
