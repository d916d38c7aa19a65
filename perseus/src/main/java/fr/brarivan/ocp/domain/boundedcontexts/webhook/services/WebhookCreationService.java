/*
 * Validates and stores a new webhook for a project. A blank name or URL is rejected with the
 * message service's cannot-be-blank text. Otherwise both values are trimmed and built into a
 * webhook that is tied to the project reference and the cause. The webhook is then saved and
 * returned wrapped in a success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories.IWebhookRepository;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IWebhookCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Webhook creation service.
 *
 */
@Service
public class WebhookCreationService implements IWebhookCreationService {
    private final IWebhookRepository webhookRepository;
    private final IOCPMessageService messageService;

    public WebhookCreationService(IWebhookRepository webhookRepository, IOCPMessageService messageService) {
        this.webhookRepository = Objects.requireNonNull(webhookRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Webhook> createWebhook(ICause cause, String projectId, String name, String url) {
        IResult<Webhook> result = null;

        // The check runs on the raw input, so "  " fails while " hook " passes and is then trimmed
        // to "hook"; a null name or URL throws here.
        if (name.isBlank() || url.isBlank()) {
            result = new Failure(this.messageService.cannotBeBlank());
        } else {
            Webhook webhook =  Webhook.newWebhook()
                    .project(AggregateReference.to(projectId))
                    .name(this.sanitize(name))
                    .url(this.sanitize(url))
                    .build(cause);
            // The value returned by save is ignored; the success carries the instance built above.
            this.webhookRepository.save(webhook);

            result = new Success(webhook);
        }
        return result;
    }

    /**
     * Strips only leading and trailing whitespace; inner spaces are kept.
     */
    private String sanitize(String name) {
        return name.trim();
    }
}
