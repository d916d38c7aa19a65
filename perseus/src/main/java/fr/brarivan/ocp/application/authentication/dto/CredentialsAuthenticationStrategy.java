package fr.brarivan.ocp.application.authentication.dto;

/**
 * The authentication strategy for classic username / password login.
 *
 */
public record CredentialsAuthenticationStrategy(String tabLabel, String buttonLabel, String description) implements IAuthenticationStrategy {
}
