/*
 * Serves the GraphQL subscription field perseusProjectEvent by turning the untyped "input"
 * argument into a ProjectEventInput and returning a stream of payloads for that project. The
 * project id is first resolved to an editing context id through the project editing context
 * service. When that lookup succeeds, the event processor subscription provider supplies the
 * stream, and the exception wrapper reports failures against the input. When it fails, the client
 * gets an empty stream that completes at once instead of an error. The four collaborators are
 * injected once, checked for null, and never reassigned.
 */
package fr.brarivan.perseus.server.app.controllers.subscription;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.SubscriptionDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IEventProcessorSubscriptionProvider;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.eclipse.sirius.web.application.project.dto.ProjectEventInput;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

@SubscriptionDataFetcher(type = "Subscription", field = "perseusProjectEvent")
public class SubscriptionPerseusProjectEventDataFetcher implements IDataFetcherWithFieldCoordinates<Publisher<IPayload>> {

	private final ObjectMapper objectMapper;

	private final IExceptionWrapper exceptionWrapper;

	private final IEventProcessorSubscriptionProvider eventProcessorSubscriptionProvider;

	private final IProjectEditingContextService projectEditingContextService;

	public SubscriptionPerseusProjectEventDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper,
														IEventProcessorSubscriptionProvider eventProcessorSubscriptionProvider,
														IProjectEditingContextService projectEditingContextService) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.eventProcessorSubscriptionProvider = Objects.requireNonNull(eventProcessorSubscriptionProvider);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
	}

	@Override
	public Publisher<IPayload> get(DataFetchingEnvironment environment) throws Exception {
		var argument = environment.getArgument("input");
		// Jackson maps the raw argument onto the record's components, so a malformed input fails
		// here, before any lookup.
		var input = this.objectMapper.convertValue(argument, ProjectEventInput.class);
		// The same project id is used twice: once to find the editing context, and again as a
		// string for the second argument of getSubscription.
		return this.projectEditingContextService.getEditingContextId(input.projectId())
				.map(editingContextId -> this.exceptionWrapper.wrapFlux(() ->
						this.eventProcessorSubscriptionProvider.getSubscription(editingContextId, input.projectId().toString(), input), input))
				.orElse(Flux.empty());
	}

}
