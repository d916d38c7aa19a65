/*
 * Resolves the webhooks field nested under a Project in the GraphQL schema. It takes the
 * ProjectDTO that was already resolved as the parent object and asks the application service for
 * the webhooks stored under that project's id. The result is the service's DTO list.
 */
package fr.brarivan.ocp.application.webhooks.controllers;

import fr.brarivan.ocp.application.webhooks.dto.WebhookDTO;
import fr.brarivan.ocp.application.webhooks.services.api.IWebhookApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

@QueryDataFetcher(type="Project", field="webhooks")
public class ProjectWebhooksDataFetcher implements IDataFetcherWithFieldCoordinates<List<WebhookDTO>> {

    private final IWebhookApplicationService webhookApplicationService;

    public ProjectWebhooksDataFetcher(IWebhookApplicationService webhookApplicationService) {
        this.webhookApplicationService = Objects.requireNonNull(webhookApplicationService);
    }

    @Override
    public List<WebhookDTO> get(DataFetchingEnvironment environment) throws Exception {
        // getSource yields the parent object of this field, so the cast to ProjectDTO holds only
        // while this fetcher stays bound to the Project type.
        ProjectDTO project = environment.getSource();
        return this.webhookApplicationService.findAll(project.id());
    }
}
