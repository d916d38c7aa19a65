package fr.brarivan.ocp.application.markers.subscribers;

import fr.brarivan.ocp.application.markers.dto.UpdateWidgetFocusInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessor;
import org.eclipse.sirius.components.collaborative.api.IRepresentationEventProcessorFluxCustomizer;
import org.eclipse.sirius.components.collaborative.api.IRepresentationSearchService;
import org.eclipse.sirius.components.collaborative.dto.Subscriber;
import org.eclipse.sirius.components.collaborative.forms.dto.WidgetSubscription;
import org.eclipse.sirius.components.collaborative.forms.dto.WidgetSubscriptionsUpdatedEventPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Adds live widget-focus information to the event stream of forms and form-like representations.
 */
@Service
public class RepresentationEventProcessorSubscriptionFluxCustomizer
    implements IRepresentationEventProcessorFluxCustomizer, IWidgetSubscriptionManager {
  private final Logger logger =
      LoggerFactory.getLogger(RepresentationEventProcessorSubscriptionFluxCustomizer.class);

  /**
   * Best-effort multicast, one per form (editing context id and representation id): an item is
   * dropped for any subscriber that is not ready and is lost when nobody listens. A form's sink is
   * made for its first subscription and released, with the form's focus data, when its last
   * subscription ends.
   */
  private final Map<List<String>, Sinks.Many<IPayload>> sinks = new HashMap<>();

  /**
   * Maps each form to the number of its subscriptions that have not ended yet.
   */
  private final Map<List<String>, Integer> subscriptionCounts = new HashMap<>();

  /**
   * Maps each form to its widget ids, and each widget id to the names of the users focused on it,
   * most recent first. Plain HashMaps are used here, guarded by this instance's monitor.
   */
  private final Map<List<String>, Map<String, List<String>>> widgetSubscriptions = new HashMap<>();

  private final IRepresentationSearchService representationSearchService;

  public RepresentationEventProcessorSubscriptionFluxCustomizer(
      IRepresentationSearchService representationSearchService) {
    this.representationSearchService = representationSearchService;
  }

  /**
   * These prefixes mark representations that are not stored with the Form kind but still render as
   * forms.
   */
  private boolean isFormDerived(String representationId) {
    return representationId.startsWith("details://")
        || representationId.startsWith("diagramFilter://")
        || representationId.startsWith("relatedElements://")
        || representationId.startsWith("representations://");
  }

  @Override
  public boolean canHandle(String editingContextId, String representationId, IInput input,
      IRepresentationEventProcessor representationEventProcessor) {
    return this.representationSearchService.existByIdAndKind(representationId,
        List.of("siriusComponents://representation?type=Form")) || isFormDerived(representationId);
  }

  @Override
  public Flux<IPayload> customize(String editingContextId, String representationId, IInput input,
      IRepresentationEventProcessor representationEventProcessor, Flux<IPayload> outputEvents) {
    // Normal representation events and focus updates come out interleaved on one stream.
    return Flux.merge(outputEvents,
        getFlux(editingContextId, representationId, input, representationEventProcessor));
  }

  public Flux<IPayload> getFlux(String editingContextId, String representationId, IInput input,
      IRepresentationEventProcessor representationEventProcessor) {
    // Focus data is kept per form, so a subscriber sees only the users focused on its own form.
    List<String> form = List.of(editingContextId, representationId);
    // Built lazily, so each new subscriber gets a snapshot of the state at subscription time
    // rather than at assembly time.
    Mono<WidgetSubscriptionsUpdatedEventPayload> initialWidgetSubscriptions = Mono
        .fromCallable(() -> new WidgetSubscriptionsUpdatedEventPayload(input.id(),
            getWidgetSubscriptions(form)));

    // The snapshot comes first, then live updates; updates sent before this subscription are
    // covered by the snapshot. The form's sink is taken when the subscription starts and given
    // back when it completes, fails or is cancelled.
    return Flux.defer(() -> Flux.concat(initialWidgetSubscriptions, acquireSink(form).asFlux()))
        .doFinally(signal -> releaseSink(form));
  }

  private synchronized Sinks.Many<IPayload> acquireSink(List<String> form) {
    this.subscriptionCounts.merge(form, 1, Integer::sum);
    return this.sinks.computeIfAbsent(form, key -> Sinks.many().multicast().directBestEffort());
  }

  private synchronized void releaseSink(List<String> form) {
    // When the form's last subscription ends, its sink and its focus data are released.
    if (this.subscriptionCounts.merge(form, -1, Integer::sum) == 0) {
      this.subscriptionCounts.remove(form);
      this.sinks.remove(form);
      this.widgetSubscriptions.remove(form);
    }
  }

  @Override
  public synchronized void sendFocusUpdate(UpdateWidgetFocusInput input) {
    List<String> form = List.of(input.editingContextId(), input.representationId());
    Map<String, List<String>> formWidgetSubscriptions = this.widgetSubscriptions
        .computeIfAbsent(form, key -> new HashMap<>());
    // A widget with no entry gets a fresh list, which is stored by the put below.
    List<String> subscribers = formWidgetSubscriptions.getOrDefault(input.widgetId(),
        new ArrayList<>());
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (input.selected()) {
      // Inserted at index 0 so the latest focuser leads; selecting twice adds the name twice.
      subscribers.add(0, authentication.getName());
    } else {
      // Removes only the first occurrence of the name.
      subscribers.remove(authentication.getName());
    }
    // Entries are kept even when their list becomes empty.
    formWidgetSubscriptions.put(input.widgetId(), subscribers);
    // Only the subscribers of this form are told. Skips building the payload when nobody is
    // listening, since the sink would drop it anyway.
    Sinks.Many<IPayload> sink = this.sinks.get(form);
    if (sink != null && sink.currentSubscriberCount() > 0) {
      // Every update carries the whole map of the form, not just the changed widget.
      Sinks.EmitResult emitResult = sink.tryEmitNext(
          new WidgetSubscriptionsUpdatedEventPayload(input.id(), getWidgetSubscriptions(form)));

      if (emitResult.isFailure()) {
        var pattern = "An error has occurred while emitting a WidgetSubscriptionsUpdatedEventPayload: {}";
        this.logger.warn(pattern, emitResult);
      }
    }
  }

  /**
   * Flattens the form's map into one WidgetSubscription per widget, including widgets with no
   * subscribers.
   */
  private synchronized List<WidgetSubscription> getWidgetSubscriptions(List<String> form) {
    return this.widgetSubscriptions.getOrDefault(form, Map.of()).entrySet().stream().map(entry -> {
      var values = entry.getValue().stream().map(Subscriber::new).toList();
      return new WidgetSubscription(entry.getKey(), values);
    }).toList();
  }

}
