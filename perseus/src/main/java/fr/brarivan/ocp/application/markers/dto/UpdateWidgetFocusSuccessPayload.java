/*
 * Success answer to a focus update, echoing the input id and widget id.
 */
package fr.brarivan.ocp.application.markers.dto;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record UpdateWidgetFocusSuccessPayload(UUID id, String widgetId) implements IPayload {

}
