/*
 * Resolves the deleteWebhook GraphQL mutation. It reads the raw "input" argument, converts it with
 * Jackson into a DeleteWebhookInput record and hands it to the webhook application service. The
 * service's payload, an error or a success, is returned as is. The constructor rejects null
 * collaborators, so a miswired bean fails at startup.
 */
package fr.brarivan.ocp.application.webhooks.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.webhooks.dto.DeleteWebhookInput;
import fr.brarivan.ocp.application.webhooks.services.api.IWebhookApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type="Mutation", field="deleteWebhook")
public class MutationDeleteWebhookDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IWebhookApplicationService webhookApplicationService;

    public MutationDeleteWebhookDataFetcher(ObjectMapper objectMapper, IWebhookApplicationService webhookApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.webhookApplicationService = Objects.requireNonNull(webhookApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(MutationDeleteWebhookDataFetcher.INPUT_ARGUMENT);
        // Keys in the argument must match the record components id and webhookId, because
        // convertValue binds them by name.
        DeleteWebhookInput input = this.objectMapper.convertValue(argument, DeleteWebhookInput.class);
        return this.webhookApplicationService.deleteWebhook(input);
    }
}
