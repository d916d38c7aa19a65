/*
 * Handles the deleteOslcAssociation mutation. It converts the "input" argument into a
 * DeleteOslcAssociationInput and logs the request. It then calls
 * IOslcAssociationService.deleteAssociation through IExceptionWrapper, so an exception comes back
 * as a payload. The outcome is logged at WARN for an ErrorPayload and at INFO otherwise, and the
 * payload is returned.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationInput;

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
 * Data fetcher deleting OSLC associations.
 */
@MutationDataFetcher(type = "Mutation", field = "deleteOslcAssociation")
public class MutationDeleteOslcAssociationDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationDeleteOslcAssociationDataFetcher.class);

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;

	private final IOslcAssociationService oslcAssociationService;

	public MutationDeleteOslcAssociationDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
			IOslcAssociationService oslcAssociationService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		// Jackson maps the argument's field map onto the record; this happens outside the wrapper,
		// so a conversion failure leaves get as an exception.
		var input = this.objectMapper.convertValue(argument, DeleteOslcAssociationInput.class);
        // The request is logged with its project and association ids before any deletion is
        // attempted.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in project '%s' to delete OSLC association '%s' submitted.",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.projectId(), input.associationId()));
        }
		// The input goes to wrap so that a thrown exception becomes a payload linked to this
		// request.
		var payload = this.exceptionWrapper.wrap(() -> this.oslcAssociationService.deleteAssociation(input), input);
        // Failures are logged at WARN even when INFO is off, with the error payload in the
        // message.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format(
                    "%s - Request '%s' in project '%s' to delete OSLC association '%s' failed: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.projectId(), input.associationId(), errorPayload));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - Request '%s' in project '%s' to delete OSLC association '%s' successful: %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(), input.projectId(), input.associationId(), payload));
        }
		// The client gets the same payload that was logged.
		return payload;
	}
}
