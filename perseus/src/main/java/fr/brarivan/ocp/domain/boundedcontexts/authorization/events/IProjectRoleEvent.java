/*
 * Marker type for project role events, narrowing the authorization events.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

public interface IProjectRoleEvent extends IAuthorizationEvent {
}
