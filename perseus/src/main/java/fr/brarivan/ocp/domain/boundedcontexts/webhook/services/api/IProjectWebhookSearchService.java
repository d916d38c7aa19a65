/*
 * Looks up every webhook that belongs to the project with the given identifier.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;

import java.util.List;

public interface IProjectWebhookSearchService {
    List<ProjectWebhook> findAll(String projectId);
}
