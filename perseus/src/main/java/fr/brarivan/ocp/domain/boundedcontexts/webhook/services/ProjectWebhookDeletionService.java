/*
 * Deletes project webhooks, either one by id or all of a project's at once. Each path first calls
 * dispose on every aggregate so its deletion event is registered, then hands the aggregates to the
 * repository's delete. Deleting by id reports a Failure with the not-found message when no webhook
 * has that id. Deleting by project always reports Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories.IProjectWebhookRepository;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IProjectWebhookDeletionService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class ProjectWebhookDeletionService implements IProjectWebhookDeletionService {

    private final IProjectWebhookRepository webhookRepository;

    private final IOCPMessageService messageService;

    public ProjectWebhookDeletionService(IProjectWebhookRepository webhookRepository, IOCPMessageService messageService) {
        this.webhookRepository = Objects.requireNonNull(webhookRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteProjectWebhook(ICause cause, UUID webhookId) {
        IResult<Void> result = null;
        // A missing id ends in Failure rather than an exception, and nothing is disposed or
        // deleted.
        Optional<ProjectWebhook> optionalWebhook = this.webhookRepository.findById(webhookId);
        if (optionalWebhook.isPresent()) {
            var webhook = optionalWebhook.get();
            // Must precede delete so the deletion event is already registered when the repository
            // receives the aggregate.
            webhook.dispose(cause);
            this.webhookRepository.delete(webhook);
            result = new Success<>(null);
        } else {
            result = new Failure<>(this.messageService.notFound());
        }
        return result;
    }

    @Override
    public IResult<Void> deleteWebhookByProjectId(ICause cause, AggregateReference<Project, String> project) {
        // Uses the project reference's string id with the same query as the search service. A
        // project with no webhooks yields an empty list, so nothing is disposed and deleteAll
        // receives an empty list.
        var allProjectWebhooks = this.webhookRepository.findAllByProjectId(project.getId());
        allProjectWebhooks.forEach(projectWebhook -> projectWebhook.dispose(cause));
        this.webhookRepository.deleteAll(allProjectWebhooks);

        // Returned unconditionally, including when zero webhooks were found.
        return new Success<>(null);

    }

}
