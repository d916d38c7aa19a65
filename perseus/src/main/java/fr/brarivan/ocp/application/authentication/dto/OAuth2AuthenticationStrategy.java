package fr.brarivan.ocp.application.authentication.dto;

/**
 * The authentication strategy for OAuth 2 login.
 *
 */
public record OAuth2AuthenticationStrategy(String clientId, String tabLabel, String buttonLabel, String description) implements IAuthenticationStrategy {
}
