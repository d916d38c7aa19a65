/*
 * Contract for turning a Webhook domain aggregate into the WebhookDTO sent to clients.
 */
package fr.brarivan.ocp.application.webhooks.services.api;

import fr.brarivan.ocp.application.webhooks.dto.WebhookDTO;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;

/**
 * Maps webhooks to their DTOs.
 */
public interface IWebhookMapper {

    WebhookDTO toDTO(Webhook webhook);

}
