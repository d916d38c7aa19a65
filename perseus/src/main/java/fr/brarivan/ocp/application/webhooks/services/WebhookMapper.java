/*
 * Copies a domain Webhook's id, name and url into a WebhookDTO. Being a Spring service, it is
 * injected wherever an IWebhookMapper is needed, such as the webhook application service.
 */
package fr.brarivan.ocp.application.webhooks.services;

import fr.brarivan.ocp.application.webhooks.dto.WebhookDTO;
import fr.brarivan.ocp.application.webhooks.services.api.IWebhookMapper;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;

import org.springframework.stereotype.Service;

@Service
public class WebhookMapper implements IWebhookMapper {

    @Override
    public WebhookDTO toDTO(Webhook webhook) {
        // A null webhook makes the getter calls throw a NullPointerException.
        return new WebhookDTO(webhook.getId(), webhook.getName(), webhook.getUrl());
    }
}
