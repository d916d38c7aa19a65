/*
 * Resolves the projectRevisionEvent subscription into a stream that starts with a snapshot of
 * every revision of the requested project, then relays that project's live revision payloads from
 * the subscription registry. The stream is built lazily inside a supplier, which is handed with
 * the input to the exception wrapper. The snapshot query therefore runs only when the wrapper
 * invokes the supplier.
 */
package fr.brarivan.ocp.application.history.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.history.dto.ProjectRevisionEventInput;
import fr.brarivan.ocp.application.history.dto.ProjectRevisionsPayload;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionApplicationService;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionSubscriptions;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.sirius.components.annotations.spring.graphql.SubscriptionDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@SubscriptionDataFetcher(type = "Subscription", field = "projectRevisionEvent")
public class SubscriptionProjectRevisionEventDataFetcher implements IDataFetcherWithFieldCoordinates<Publisher<IPayload>> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IProjectRevisionApplicationService projectRevisionApplicationService;

    private final IProjectRevisionSubscriptions projectRevisionSubscriptions;

    public SubscriptionProjectRevisionEventDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
                                                       IProjectRevisionApplicationService projectRevisionApplicationService,
                                                       IProjectRevisionSubscriptions projectRevisionSubscriptions) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.projectRevisionApplicationService = Objects.requireNonNull(projectRevisionApplicationService);
        this.projectRevisionSubscriptions = Objects.requireNonNull(projectRevisionSubscriptions);
    }

    @Override
    public Publisher<IPayload> get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The input's projectId is read twice inside the supplier, once for the snapshot and once
        // for the live stream.
        ProjectRevisionEventInput input = this.objectMapper.convertValue(argument, ProjectRevisionEventInput.class);

        Supplier<Flux<IPayload>> supplier = () -> {
            // The snapshot payload carries a fresh random id rather than an id taken from the
            // input.
            ProjectRevisionsPayload initialRevisions = new ProjectRevisionsPayload(UUID.randomUUID(), this.projectRevisionApplicationService.findAllProjectRevisions(input.projectId()));

            // concat emits the snapshot first and subscribes to the live flux only once the
            // snapshot Mono completes.
            return Flux.concat(
                    Mono.just(initialRevisions),
                    this.projectRevisionSubscriptions.findProjectRevisionSubscriptionByProjectId(input.projectId())
                            .orElse(Flux.empty())
            );
        };
        return this.exceptionWrapper.wrapFlux(supplier, input);
    }
}
