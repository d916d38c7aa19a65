/*
 * Marker type for project ownership events, narrowing the authorization events.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

public interface IProjectOwnershipEvent extends IAuthorizationEvent {
}
