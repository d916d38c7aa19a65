/*
 * Resolves the GraphQL sendMessage mutation. The raw input argument is converted with Jackson into
 * a SendMessageInput and passed to the AI conversation application service, whose payload becomes
 * the mutation result. Replies from the model are not part of that result; the service emits them
 * to the conversation's subscribers.
 */
package fr.brarivan.ocp.application.ai.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.ai.dto.SendMessageInput;
import fr.brarivan.ocp.application.ai.services.api.IAiConversationApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@MutationDataFetcher(type = "Mutation", field = "sendMessage")
public class MutationSendMessageDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final String INPUT_ARGUMENT = "input";

	private final ObjectMapper objectMapper;

	private final IAiConversationApplicationService aiConversationApplicationService;

	/**
	 * Both collaborators are required, so a missing bean fails at construction rather than on the
	 * first request.
	 */
	public MutationSendMessageDataFetcher(ObjectMapper objectMapper, IAiConversationApplicationService aiConversationApplicationService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.aiConversationApplicationService = Objects.requireNonNull(aiConversationApplicationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument(MutationSendMessageDataFetcher.INPUT_ARGUMENT);
		// convertValue maps the argument's fields onto the record components by name; an argument
		// that cannot be mapped makes Jackson throw IllegalArgumentException out of get.
		SendMessageInput sendMessageInput = this.objectMapper.convertValue(argument, SendMessageInput.class);

		return this.aiConversationApplicationService.sendMessage(sendMessageInput);
	}

}
