/*
 * Carries a form widget focus change: which widget, in which editing context and representation,
 * and whether it is now selected.
 */
package fr.brarivan.ocp.application.markers.dto;

import java.util.UUID;

import org.eclipse.sirius.components.collaborative.forms.api.IFormInput;

public record UpdateWidgetFocusInput(UUID id, String editingContextId, String representationId, String widgetId, boolean selected) implements IFormInput {

}
