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
   * Best-effort multicast: an item is dropped for any subscriber that is not ready and is lost
   * when nobody listens.
   */
  private final Sinks.Many<IPayload> sink = Sinks.many().multicast().directBestEffort();

  /**
   * Maps widget id to the names of the users focused on it, most recent first. A plain HashMap is
   * used here, guarded by this instance's monitor.
   */
  private final Map<String, List<String>> widgetSubscriptions = new HashMap<>();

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
    return Flux.merge(outputEvents, getFlux(input, representationEventProcessor));
  }

  public Flux<IPayload> getFlux(IInput input,
      IRepresentationEventProcessor representationEventProcessor) {
    // Built lazily, so each new subscriber gets a snapshot of the state at subscription time
    // rather than at assembly time.
    Mono<WidgetSubscriptionsUpdatedEventPayload> initialWidgetSubscriptions = Mono
        .fromCallable(() -> new WidgetSubscriptionsUpdatedEventPayload(input.id(),
            getWidgetSubscriptions()));

    // The snapshot comes first, then live updates; updates sent before this subscription are
    // covered by the snapshot.
    return Flux.concat(initialWidgetSubscriptions, this.sink.asFlux());
  }

  @Override
  public synchronized void sendFocusUpdate(UpdateWidgetFocusInput input) {
    // A widget with no entry gets a fresh list, which is stored by the put below.
    List<String> subscribers = this.widgetSubscriptions.getOrDefault(input.widgetId(),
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
    this.widgetSubscriptions.put(input.widgetId(), subscribers);
    // Skips building the payload when nobody is listening, since the sink would drop it anyway.
    if (this.sink.currentSubscriberCount() > 0) {
      // Every update carries the whole map, not just the changed widget.
      Sinks.EmitResult emitResult = this.sink.tryEmitNext(
          new WidgetSubscriptionsUpdatedEventPayload(input.id(), getWidgetSubscriptions()));

      if (emitResult.isFailure()) {
        var pattern = "An error has occurred while emitting a WidgetSubscriptionsUpdatedEventPayload: {}";
        this.logger.warn(pattern, emitResult);
      }
    }
  }

  /**
   * Flattens the map into one WidgetSubscription per widget, including widgets with no
   * subscribers.
   */
  private synchronized List<WidgetSubscription> getWidgetSubscriptions() {
    return this.widgetSubscriptions.entrySet().stream().map(entry -> {
      var values = entry.getValue().stream().map(Subscriber::new).toList();
      return new WidgetSubscription(entry.getKey(), values);
    }).toList();
  }

}
