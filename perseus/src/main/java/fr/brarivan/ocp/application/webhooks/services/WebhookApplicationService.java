/*
 * Connects the webhook GraphQL operations to the domain services: listing, creation and deletion
 * each run in a Spring transaction, and the listing's transaction is read-only. The two mutations
 * pass the input to a domain service and turn the returned IResult into a payload. A Failure
 * becomes an ErrorPayload carrying its message, and a Success becomes a success payload. Both
 * kinds of payload are keyed by the input's request id. Domain webhooks reach callers only as DTOs
 * built by the mapper.
 */
package fr.brarivan.ocp.application.webhooks.services;

import fr.brarivan.ocp.application.webhooks.dto.CreateWebhookInput;
import fr.brarivan.ocp.application.webhooks.dto.CreateWebhookSuccessPayload;
import fr.brarivan.ocp.application.webhooks.dto.DeleteWebhookInput;
import fr.brarivan.ocp.application.webhooks.dto.WebhookDTO;
import fr.brarivan.ocp.application.webhooks.services.api.IWebhookApplicationService;
import fr.brarivan.ocp.application.webhooks.services.api.IWebhookMapper;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.Webhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IWebhookCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IWebhookDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IWebhookSearchService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WebhookApplicationService implements IWebhookApplicationService {

    private final IWebhookSearchService webhookSearchService;

    private final IWebhookCreationService webhookCreationService;

    private final IWebhookDeletionService webhookDeletionService;

    private final IWebhookMapper webhookMapper;

    public WebhookApplicationService(IWebhookSearchService webhookSearchService, IWebhookCreationService webhookCreationService, IWebhookDeletionService webhookDeletionService, IWebhookMapper webhookMapper) {
        this.webhookSearchService = Objects.requireNonNull(webhookSearchService);
        this.webhookCreationService = Objects.requireNonNull(webhookCreationService);
        this.webhookDeletionService = Objects.requireNonNull(webhookDeletionService);
        this.webhookMapper = Objects.requireNonNull(webhookMapper);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WebhookDTO> findAll(String projectId) {
        // Maps each domain webhook of the project to a DTO. Stream.toList returns an unmodifiable
        // list, so callers cannot add to the result.
        return this.webhookSearchService.findAll(projectId).stream().map(this.webhookMapper::toDTO).toList();
    }

    @Override
    @Transactional
    public IPayload createWebhook(CreateWebhookInput input) {
        // The whole input is passed as well as its extracted project id, name and url, so the
        // domain service receives both the request and its values.
        IResult<Webhook> result = this.webhookCreationService.createWebhook(input, input.projectId(), input.name(), input.url());
        // Stays null if the result is neither a Failure nor a Success, and in that case null is
        // what the method returns.
        IPayload payload = null;
        if (result instanceof Failure<Webhook> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success<Webhook> success) {
            // The DTO is built inside the transaction, so the mapper reads the new webhook's
            // fields before the transaction commits.
            payload = new CreateWebhookSuccessPayload(input.id(), this.webhookMapper.toDTO(success.data()));
        }
        return payload;
    }

    @Override
    @Transactional
    public IPayload deleteWebhook(DeleteWebhookInput input) {
        // Only webhookId selects the webhook to delete. The input's own id serves only as the
        // request id in the payload.
        IResult<Void> result = this.webhookDeletionService.deleteWebhook(input, input.webhookId());
        IPayload payload = null;
        if (result instanceof Failure<Void> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success) {
            // The Void success carries no data, so a plain SuccessPayload holding only the request
            // id is enough.
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }
}
