// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.forms.dto;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Sent to the subscribers of a form when the users focused on its widgets change.
 */
public record WidgetSubscriptionsUpdatedEventPayload(UUID id, List<WidgetSubscription> widgetSubscriptions) implements IPayload {
}
