/*
 * Marker type for role events, narrowing the general authorization events.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

public interface IRoleEvent extends IAuthorizationEvent {
}
