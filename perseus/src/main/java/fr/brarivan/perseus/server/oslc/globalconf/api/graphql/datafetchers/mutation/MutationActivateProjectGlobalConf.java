/*
 * Serves the GraphQL mutation field activateProjectGlobalConf. The raw "input" argument is
 * converted by Jackson into an ActivateProjectGlobalConfInput and passed to IGlobalConfService,
 * and the payload that service returns becomes the mutation result. All three collaborators come
 * in through the constructor and are checked there, so a missing dependency fails when the bean is
 * built, not on the first request.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.ActivateProjectGlobalConfInput;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

@MutationDataFetcher(type = "Mutation", field = "activateProjectGlobalConf")
public class MutationActivateProjectGlobalConf implements IDataFetcherWithFieldCoordinates<IPayload> {

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;
    private final IGlobalConfService globalConfService;

    public MutationActivateProjectGlobalConf(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
            IGlobalConfService globalConfService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.globalConfService = Objects.requireNonNull(globalConfService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // Jackson maps the untyped GraphQL argument onto the input type by property name.
        ActivateProjectGlobalConfInput input = this.objectMapper.convertValue(argument, ActivateProjectGlobalConfInput.class);

        // The service call is deferred in a lambda so that it runs under the exception wrapper,
        // which also receives the input.
        return this.exceptionWrapper.wrap(() -> this.globalConfService.activateProjectGlobalConf(input), input);
    }
}
