/*
 * Handles the createJamaTypeMapping GraphQL mutation: the raw input argument is converted by
 * Jackson into CreateJamaTypeMappingInput, passed to the mapping creation service, and the
 * service's IResult is turned into a payload. Each request is logged with the authenticated user's
 * name and the input id when submitted, then again as failed at warn level or as successful at
 * info level. The input id is echoed as the payload id so the client can match the response to its
 * request.
 */
package fr.brarivan.perseus.server.jama.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.jama.app.graphql.CreateJamaTypeMappingInput;
import fr.brarivan.perseus.server.jama.app.graphql.CreateJamaTypeMappingSuccessPayload;
import fr.brarivan.perseus.server.jama.domain.api.IJamaTypeMappingCreationService;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.JamaTypeMapping;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "createJamaTypeMapping")
public class MutationCreateJamaTypeMappingDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationCreateJamaTypeMappingDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IJamaTypeMappingCreationService jamaTypeMappingCreationService;

    public MutationCreateJamaTypeMappingDataFetcher(ObjectMapper objectMapper,
            IJamaTypeMappingCreationService jamaTypeMappingCreationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.jamaTypeMappingCreationService = Objects.requireNonNull(jamaTypeMappingCreationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // The argument arrives from the GraphQL layer in generic form; convertValue binds it onto
        // the input record by property names.
        Object argument = environment.getArgument("input");
        CreateJamaTypeMappingInput input = this.objectMapper.convertValue(argument, CreateJamaTypeMappingInput.class);

        // Info messages are formatted only when info logging is enabled, sparing the String.format
        // work; the warn message on failure is always built.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to create a new Jama type mapping submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id())); //$NON-NLS-1$
        }
        IPayload payload = this.createMapping(input);

        // Failure is detected by payload type, so the ErrorPayload built in createMapping is what
        // triggers the warn log.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to create a new Jama type mapping failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), errorPayload)); //$NON-NLS-1$
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to create a new Jama type mapping successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(), payload)); //$NON-NLS-1$
        }
        return payload;
    }

    private IPayload createMapping(CreateJamaTypeMappingInput input) {
        // The whole input is passed along with its friend URI, type id, type label and OSLC type
        // URI taken out as separate arguments.
        IResult<JamaTypeMapping> result = this.jamaTypeMappingCreationService.createJamaTypeMapping(
                input, input.friendUri(),
                input.jamaTypeId(),
                input.jamaTypeLabel(),
                input.oslcTypeUri()
        );

        // On success only the new mapping's id is returned, paired with the input id.
        if (result instanceof Success<JamaTypeMapping> success) {
            return new CreateJamaTypeMappingSuccessPayload(input.id(), success.data().getId());
        } else {
            // Any result that is not a Success is treated as a Failure, and its message becomes
            // the error text.
            Failure<?> failure = (Failure<?>) result;
            return new ErrorPayload(input.id(), failure.message());
        }
    }
}
