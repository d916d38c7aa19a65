package fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Creates a webhook attached to the given project, with a name and a target URL; the outcome is
 * reported through the returned result.
 */
public interface IProjectWebhookCreationService {
    IResult<ProjectWebhook> createProjectWebhook(ICause cause, String projectId, String name, String url);
}
