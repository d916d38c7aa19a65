/*
 * Contract for deleting a webhook by its UUID, with the outcome reported as a result carrying no
 * value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Webhook deletion service interface.
 *
 */
public interface IWebhookDeletionService {

	IResult<Void> deleteWebhook(ICause cause, UUID webhookId);

}
