/*
 * Accepts a widget focus change described by an UpdateWidgetFocusInput.
 */
package fr.brarivan.ocp.application.markers.subscribers;

import fr.brarivan.ocp.application.markers.dto.UpdateWidgetFocusInput;

public interface IWidgetSubscriptionManager {
    void sendFocusUpdate(UpdateWidgetFocusInput input);
}
