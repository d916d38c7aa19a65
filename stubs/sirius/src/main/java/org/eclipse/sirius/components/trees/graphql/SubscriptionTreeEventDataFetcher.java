// Stand-in: the subscription to a tree representation, written from this project's calls; it evaluates the tree once.
package org.eclipse.sirius.components.trees.graphql;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.SubscriptionDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContextRepresentationDescriptionProvider;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.IURLParser;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.trees.description.TreeDescription;
import org.eclipse.sirius.components.trees.renderer.TreeRenderer;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

/**
 * Answers Subscription.treeEvent: the tree of the representation (an URL whose "treeDescriptionId" parameter names a
 * tree description of the editing context), with the children of the expanded items, as one event. An unknown editing
 * context or description gives no event.
 */
@SubscriptionDataFetcher(type = "Subscription", field = "treeEvent")
public class SubscriptionTreeEventDataFetcher implements IDataFetcherWithFieldCoordinates<Publisher<IPayload>> {

    /** The tree as it is now. */
    public record TreeRefreshedEventPayload(UUID id, TreeRenderer.TreeView tree) implements IPayload {
    }

    private final IEditingContextSearchService editingContextSearchService;

    private final List<IEditingContextRepresentationDescriptionProvider> representationDescriptionProviders;

    private final IURLParser urlParser;

    public SubscriptionTreeEventDataFetcher(IEditingContextSearchService editingContextSearchService,
            List<IEditingContextRepresentationDescriptionProvider> representationDescriptionProviders, IURLParser urlParser) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
        this.representationDescriptionProviders = Objects.requireNonNull(representationDescriptionProviders);
        this.urlParser = Objects.requireNonNull(urlParser);
    }

    @Override
    public Publisher<IPayload> get(DataFetchingEnvironment environment) throws Exception {
        Map<String, Object> input = environment.getArgument("input");
        UUID id = UUID.fromString((String) input.get("id"));
        String representationId = (String) input.get("representationId");
        String descriptionId = this.urlParser.getParameterValues(representationId).getOrDefault("treeDescriptionId", List.of()).stream().findFirst().orElse(null);
        @SuppressWarnings("unchecked")
        List<String> expanded = Optional.ofNullable((List<String>) input.get("expanded")).orElseGet(List::of);
        // Evaluated here, in the caller's context, so that the providers see the signed-in account.
        return this.editingContextSearchService.findById((String) input.get("editingContextId"))
                .flatMap(editingContext -> this.representationDescriptionProviders.stream()
                        .flatMap(provider -> provider.getRepresentationDescriptions(editingContext).stream())
                        .filter(TreeDescription.class::isInstance).map(TreeDescription.class::cast)
                        .filter(description -> description.getId().equals(descriptionId)).findFirst()
                        .map(description -> TreeRenderer.render(description, editingContext, representationId, expanded)))
                .<Flux<IPayload>>map(tree -> Flux.just(new TreeRefreshedEventPayload(id, tree)))
                .orElseGet(Flux::empty);
    }
}
