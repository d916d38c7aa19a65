/*
 * Contract for the webhooks of one project: list them by the project's id given as a string, and
 * create or delete one, each mutation answering with a payload.
 */
package fr.brarivan.ocp.application.webhooks.services.api;

import fr.brarivan.ocp.application.webhooks.dto.CreateWebhookInput;
import fr.brarivan.ocp.application.webhooks.dto.DeleteWebhookInput;
import fr.brarivan.ocp.application.webhooks.dto.WebhookDTO;

import java.util.List;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Application service of the webhooks of projects.
 */
public interface IWebhookApplicationService {

    List<WebhookDTO> findAll(String projectId);

    IPayload createWebhook(CreateWebhookInput input);

    IPayload deleteWebhook(DeleteWebhookInput input);

}
