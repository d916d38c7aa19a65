/*
 * Serves the GraphQL mutation field assignModelGlobalConf. The "input" argument is converted into
 * an AssignModelGlobalConfInput and handed to IGlobalConfService, which checks the project and
 * model, stores the assignment and returns the payload sent back to the client. The constructor
 * rejects null dependencies at once.
 */
package fr.brarivan.perseus.server.oslc.globalconf.api.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.globalconf.api.graphql.AssignModelGlobalConfInput;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

@MutationDataFetcher(type = "Mutation", field = "assignModelGlobalConf")
public class MutationAssignModelGlobalConf implements IDataFetcherWithFieldCoordinates<IPayload> {

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;
    private final IGlobalConfService globalConfService;

    public MutationAssignModelGlobalConf(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
            IGlobalConfService globalConfService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.globalConfService = Objects.requireNonNull(globalConfService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument("input");
        // convertValue rebuilds the typed input from the argument value by matching property
        // names, so renaming a schema field requires renaming the record component too.
        AssignModelGlobalConfInput input = this.objectMapper.convertValue(argument, AssignModelGlobalConfInput.class);

        // The input goes to the wrapper alongside the deferred call, and the wrapper's result is
        // returned as the mutation payload.
        return this.exceptionWrapper.wrap(() -> this.globalConfService.assignModelGlobalConf(input), input);
    }
}
