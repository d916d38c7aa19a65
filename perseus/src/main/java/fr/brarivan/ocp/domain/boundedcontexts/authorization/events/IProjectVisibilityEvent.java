/*
 * Marker type for project visibility events, narrowing the authorization events.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

public interface IProjectVisibilityEvent extends IAuthorizationEvent {
}
