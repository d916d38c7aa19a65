/*
 * Contract for creating a project webhook, with the outcome reported as a success or failure
 * result.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Webhook creation service interface.
 *
 */
public interface IWebhookCreationService {

	IResult<Webhook> createWebhook(ICause cause, String projectId, String name, String url);

}
