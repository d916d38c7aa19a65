// Stand-in: the subscription to the properties form of objects, written from this project's calls; it evaluates the form once.
package org.eclipse.sirius.components.forms.graphql;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.SubscriptionDataFetcher;
import org.eclipse.sirius.components.collaborative.forms.api.IPropertiesDefaultDescriptionProvider;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.core.api.IObjectSearchService;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.forms.renderer.FormRenderer;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

/**
 * Answers Subscription.formEvent: the properties form (the default properties description) of the objects of the
 * editing context found for the ids, as one event. An unknown editing context gives no event; unknown ids are left out.
 */
@SubscriptionDataFetcher(type = "Subscription", field = "formEvent")
public class SubscriptionFormEventDataFetcher implements IDataFetcherWithFieldCoordinates<Publisher<IPayload>> {

    /** The form as it is now. */
    public record FormRefreshedEventPayload(UUID id, FormRenderer.FormView form) implements IPayload {
    }

    private final IEditingContextSearchService editingContextSearchService;

    private final IObjectSearchService objectSearchService;

    private final IPropertiesDefaultDescriptionProvider propertiesDefaultDescriptionProvider;

    public SubscriptionFormEventDataFetcher(IEditingContextSearchService editingContextSearchService, IObjectSearchService objectSearchService,
            IPropertiesDefaultDescriptionProvider propertiesDefaultDescriptionProvider) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
        this.objectSearchService = Objects.requireNonNull(objectSearchService);
        this.propertiesDefaultDescriptionProvider = Objects.requireNonNull(propertiesDefaultDescriptionProvider);
    }

    @Override
    public Publisher<IPayload> get(DataFetchingEnvironment environment) throws Exception {
        Map<String, Object> input = environment.getArgument("input");
        @SuppressWarnings("unchecked")
        List<String> objectIds = Optional.ofNullable((List<String>) input.get("objectIds")).orElseGet(List::of);
        // Evaluated here, in the caller's context, so that the providers see the signed-in account.
        return this.editingContextSearchService.findById((String) input.get("editingContextId")).map(editingContext -> {
            List<Object> objects = objectIds.stream()
                    .flatMap(objectId -> this.objectSearchService.getObject(editingContext, objectId).stream()).toList();
            return FormRenderer.render(this.propertiesDefaultDescriptionProvider.getFormDescription(), editingContext, objects);
        }).<Flux<IPayload>>map(form -> Flux.just(new FormRefreshedEventPayload(UUID.fromString((String) input.get("id")), form))).orElseGet(Flux::empty);
    }
}
