/*
 * Marker type for team events, such as those registered by Team.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.events;

public interface ITeamEvent extends IAuthorizationEvent {
}
