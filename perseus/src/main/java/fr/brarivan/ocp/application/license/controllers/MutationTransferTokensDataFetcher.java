/*
 * Resolves the transferTokens GraphQL mutation. Jackson converts the raw input argument into a
 * TransferTokensInput, which is passed to the token transfer application service, and the
 * service's payload is returned to the client unchanged. The class keeps no state beyond its two
 * injected collaborators, and both must be non-null at construction.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.TransferTokensInput;
import fr.brarivan.ocp.application.license.services.api.ITokenTransferApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "transferTokens")
public class MutationTransferTokensDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final String INPUT_ARGUMENT = "input";

	private final ObjectMapper objectMapper;

	private final ITokenTransferApplicationService tokenTransferApplicationService;

	public MutationTransferTokensDataFetcher(ObjectMapper objectMapper,
			ITokenTransferApplicationService tokenTransferApplicationService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.tokenTransferApplicationService = Objects.requireNonNull(tokenTransferApplicationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		TransferTokensInput input;
		Object object = environment.getArgument(INPUT_ARGUMENT);
		// GraphQL delivers the argument as a generic object, so Jackson's convertValue maps its
		// fields onto the record components by name before the service receives it.
		input = this.objectMapper.convertValue(object, TransferTokensInput.class);
		return this.tokenTransferApplicationService.transferTokens(input);
	}

}
