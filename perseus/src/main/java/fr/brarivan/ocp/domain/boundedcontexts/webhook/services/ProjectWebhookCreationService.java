/*
 * Creates project webhooks. The name and URL are checked for blankness, then trimmed and passed to
 * the ProjectWebhook builder, and the result is saved. Blank input returns a Failure with the
 * message service's cannot-be-blank text and saves nothing. Otherwise the saved webhook comes back
 * in a Success. The creation event registered by the builder travels with the aggregate into save.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services;

import fr.brarivan.ocp.domain.boundedcontexts.webhook.ProjectWebhook;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.repositories.IProjectWebhookRepository;
import fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api.IProjectWebhookCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class ProjectWebhookCreationService implements IProjectWebhookCreationService {

    private final IProjectWebhookRepository projectWebhookRepository;

    private final IOCPMessageService messageService;

    public ProjectWebhookCreationService(IProjectWebhookRepository projectWebhookRepository, IOCPMessageService messageService) {
        this.projectWebhookRepository = Objects.requireNonNull(projectWebhookRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<ProjectWebhook> createProjectWebhook(ICause cause, String projectId, String name, String url) {
        IResult<ProjectWebhook> result = null;
        // Checked on the raw input, so a null name or url throws NullPointerException here rather
        // than producing a Failure.
        if (name.isBlank() || url.isBlank()) {
            result = new Failure<>(this.messageService.cannotBeBlank());
        } else {
            // Trimming after the blank check leaves non-empty values: "  hook  " becomes "hook",
            // while "   " was already rejected above.
            var webhook = ProjectWebhook.newProjectWebhook().project(AggregateReference.to(projectId)).name(sanitize(name)).url(sanitize(url)).build(cause);
            this.projectWebhookRepository.save(webhook);
            result = new Success<>(webhook);
        }
        return result;
    }

    /**
     * Applied to both name and url; it only strips leading and trailing whitespace.
     */
    private String sanitize(String name) {
        return name.trim();
    }

}
