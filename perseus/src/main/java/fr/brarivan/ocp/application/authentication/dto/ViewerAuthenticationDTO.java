/*
 * Carries the authentication method reported for the viewer.
 */
package fr.brarivan.ocp.application.authentication.dto;

public record ViewerAuthenticationDTO(AuthenticationMethod method) {
}
