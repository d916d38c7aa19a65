/*
 * Contract for listing the webhooks that belong to a project, looked up by project id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;

import java.util.List;

/**
 * Webhook search service interface.
 *
 */
public interface IWebhookSearchService {
    List<Webhook> findAll(String projectId);
}
