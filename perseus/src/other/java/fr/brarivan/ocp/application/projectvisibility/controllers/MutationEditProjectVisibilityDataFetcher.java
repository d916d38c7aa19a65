/*
 * Handles the editProjectVisibility GraphQL mutation. It reads the raw input argument, converts it
 * with Jackson into an EditProjectVisibilityInput, and asks the visibility service to apply it.
 * The service call goes through the exception wrapper, which receives both the call and the input,
 * and the wrapper's result is the payload returned to the client.
 */
package fr.brarivan.ocp.application.projectvisibility.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.projectvisibility.dto.EditProjectVisibilityInput;
import fr.brarivan.ocp.application.projectvisibility.services.api.IProjectVisibilityApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

@MutationDataFetcher(type = "Mutation", field = "editProjectVisibility")
public class MutationEditProjectVisibilityDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	/**
	 * Name of the GraphQL argument holding the mutation input; it must match the schema.
	 */
	private static final String INPUT_ARGUMENT = "input";

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;

	private final IProjectVisibilityApplicationService projectVisibilityApplicationService;

	public MutationEditProjectVisibilityDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
			IProjectVisibilityApplicationService projectVisibilityApplicationService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.projectVisibilityApplicationService = Objects.requireNonNull(projectVisibilityApplicationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument(INPUT_ARGUMENT);
		// convertValue maps the argument's keys onto the record components by name; a value
		// Jackson cannot convert makes it throw IllegalArgumentException before the service is
		// reached.
		EditProjectVisibilityInput input = this.objectMapper.convertValue(argument, EditProjectVisibilityInput.class);

		// The call is passed as a lambda so the wrapper invokes it itself, with the input
		// alongside.
		return this.exceptionWrapper.wrap(() -> this.projectVisibilityApplicationService.editProjectVisibility(input), input);
	}
}
