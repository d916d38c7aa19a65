/*
 * Deletes project webhooks either singly by webhook identifier or all at once for one project,
 * reporting the outcome through a result.
 */
package fr.brarivan.ocp.domain.boundedcontexts.webhook.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

public interface IProjectWebhookDeletionService {
    IResult<Void> deleteProjectWebhook(ICause cause, UUID webhookId);

    /**
     * Takes a reference to the owning project rather than a plain identifier, so it works with
     * aggregate links without loading the project.
     */
    IResult<Void> deleteWebhookByProjectId(ICause cause, AggregateReference<Project, String> projectReference);
}
