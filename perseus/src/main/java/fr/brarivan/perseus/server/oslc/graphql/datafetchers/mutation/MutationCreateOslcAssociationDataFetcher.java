/*
 * Handles the createOslcAssociation mutation. The raw "input" argument is converted by Jackson
 * into a CreateOslcAssociationInput, and the request is logged. The service call runs through
 * IExceptionWrapper, so any outcome comes back as an IPayload. An ErrorPayload is logged at WARN,
 * and any other payload is logged at INFO as a success. The payload is always returned to the
 * client, whichever way the call went.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationInput;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Data fetcher creating OSLC associations.
 */
@MutationDataFetcher(type = "Mutation", field = "createOslcAssociation")
public class MutationCreateOslcAssociationDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationCreateOslcAssociationDataFetcher.class);

	/**
	 * Turns the untyped map that graphql-java supplies for the input argument into the typed input
	 * record.
	 */
	private final ObjectMapper objectMapper;

	/**
	 * Runs the service call so that an exception is turned into a payload tied to the input rather
	 * than leaving get.
	 */
	private final IExceptionWrapper exceptionWrapper;

	private final IOslcAssociationService oslcAssociationService;

	public MutationCreateOslcAssociationDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
			IOslcAssociationService oslcAssociationService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		// For an input object, the argument arrives as a map of field names to values, not as the
		// typed record.
		Object argument = environment.getArgument("input");
		// Conversion happens before the wrapper, so a conversion failure leaves get as an
		// exception and is not turned into a payload.
		CreateOslcAssociationInput input = this.objectMapper.convertValue(argument, CreateOslcAssociationInput.class);
        // The submission is logged before the work starts, so a failed request still leaves a
        // trace of what was asked.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in project '%s' to create an OSLC association to service provider '%s' at %s submitted.",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.projectId(), input.serviceProviderTitle(), input.serviceProviderURI()));
        }
		// The input is passed to wrap along with the supplier so that a failure payload can be
		// built for it.
		var payload = this.exceptionWrapper.wrap(() -> {
			return this.oslcAssociationService.createAssociation(input);
		}, input);
        // The failure is logged whenever it occurs, whatever the INFO setting, and the error
        // payload is included in the message.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format(
                    "%s - Request '%s' in project '%s' to create an OSLC association to service provider '%s' at %s failed: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.projectId(), input.serviceProviderTitle(), input.serviceProviderURI(),
                    errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in project '%s' to create an OSLC association to service provider '%s' at %s successfully created association: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.projectId(), input.serviceProviderTitle(), input.serviceProviderURI(), payload));
        }
		// Both success and ErrorPayload go back as the mutation's result.
		return payload;
	}
}
