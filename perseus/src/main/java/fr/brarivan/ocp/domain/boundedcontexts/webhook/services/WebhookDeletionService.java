/*
 * Deletes a webhook by id. The webhook is loaded, its dispose method is given the cause, and the
 * repository then removes it. An unknown id produces a failure carrying the not-found message and
 * changes nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories.IWebhookRepository;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IWebhookDeletionService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Webhook deletion service.
 *
 */
@Service
public class WebhookDeletionService implements IWebhookDeletionService {
    private final IWebhookRepository webhookRepository;
    private final IOCPMessageService messageService;

    public WebhookDeletionService(IWebhookRepository webhookRepository, IOCPMessageService messageService) {
        this.webhookRepository = Objects.requireNonNull(webhookRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteWebhook(ICause cause, UUID webhookId) {
        IResult<Void> result = null;
        Optional<Webhook> optionalWebhook = this.webhookRepository.findById(webhookId);
        if (optionalWebhook.isPresent()) {
            Webhook webhook = optionalWebhook.get();
            // dispose runs before delete, so the instance handed to the repository is the one that
            // has already received the cause.
            webhook.dispose(cause);
            this.webhookRepository.delete(webhook);

            // The result type is Void, so the success holds null rather than a value.
            result = new Success(null);
        } else {
            result = new Failure(this.messageService.notFound());
        }
        return result;
    }
}
