/*
 * Handles the enableProjectOslcLinkingConfiguration GraphQL mutation, which turns the use of a
 * project-specific OSLC linking configuration on or off according to the input's enabled flag. The
 * input is mapped from the raw argument and the request is logged. The configuration service is
 * then called through the exception wrapper, and the payload is logged and returned unchanged.
 * Unlike the link mutations, it takes no model lock and declares no transaction.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.graphql.EnableProjectOslcLinkingConfigurationInput;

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

@MutationDataFetcher(type = "Mutation", field = "enableProjectOslcLinkingConfiguration")
public class MutationEnableProjectOslcLinkingConfiguration implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationEnableProjectOslcLinkingConfiguration.class);

    private final ObjectMapper objectMapper;
    private final IExceptionWrapper exceptionWrapper;
    private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

    /**
     * All three collaborators are required; a null one fails construction at once through
     * Objects.requireNonNull.
     */
    public MutationEnableProjectOslcLinkingConfiguration(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
            IOslcLinkingConfigurationService oslcLinkingConfigurationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // Jackson converts the untyped argument into the input record before anything reads its
        // fields.
        var input = this.objectMapper.convertValue(argument, EnableProjectOslcLinkingConfigurationInput.class);

        // Formatting, including the lookup of the authenticated user's name, happens only when
        // info logging is enabled.
        if (LOG.isInfoEnabled()) {
            LOG.info("%s - Request '%s' in project '%s' to switch use of project-specific OSLC Linking configuration to %s submitted".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.projectId(),
                    input.enabled()
            ));
        }

        // The service call runs inside the exception wrapper, which also receives the input. The
        // payload it returns decides which of the two log branches below runs.
        var payload = this.exceptionWrapper.wrap(() -> this.oslcLinkingConfigurationService.enableProjectConfiguration(input), input);

        // Failures are logged at warn level with the error payload appended. The success message
        // at info level omits the payload and logs only the requested value.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn("%s - Request '%s' in project '%s' to switch use of project-specific OSLC Linking configuration to %s failed: %s".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.projectId(),
                    input.enabled(),
                    errorPayload
            ));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("%s - Request '%s' in project '%s' to switch use of project-specific OSLC Linking configuration to %s successful.".formatted(
                        SecurityContextHolder.getContext().getAuthentication().getName(),
                        input.id(),
                        input.projectId(),
                        input.enabled()
                ));
            }
        }

        // Returned exactly as produced by the wrapper.
        return payload;
    }

}
