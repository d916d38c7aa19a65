// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.forms.dto;

import java.util.List;

import org.eclipse.sirius.components.collaborative.dto.Subscriber;

/**
 * The users focused on one widget of a form.
 */
public record WidgetSubscription(String widgetId, List<Subscriber> subscribers) {
}
