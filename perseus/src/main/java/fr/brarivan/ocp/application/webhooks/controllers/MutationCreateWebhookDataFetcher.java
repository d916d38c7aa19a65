/*
 * Resolves the createWebhook GraphQL mutation. It reads the raw "input" argument, converts it with
 * Jackson into a CreateWebhookInput record and passes it to the webhook application service. The
 * payload that the service builds is returned unchanged. Both collaborators come through the
 * constructor, and a null one fails construction at once rather than at the first request.
 */
package fr.brarivan.ocp.application.webhooks.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.webhooks.dto.CreateWebhookInput;
import fr.brarivan.ocp.application.webhooks.services.api.IWebhookApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type="Mutation", field="createWebhook")
public class MutationCreateWebhookDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IWebhookApplicationService webhookApplicationService;

    public MutationCreateWebhookDataFetcher(ObjectMapper objectMapper, IWebhookApplicationService webhookApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.webhookApplicationService = Objects.requireNonNull(webhookApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(MutationCreateWebhookDataFetcher.INPUT_ARGUMENT);
        // convertValue maps the argument's keys onto the record components by name, so these keys
        // must match the component names of CreateWebhookInput.
        CreateWebhookInput input = this.objectMapper.convertValue(argument, CreateWebhookInput.class);
        return this.webhookApplicationService.createWebhook(input);
    }
}
