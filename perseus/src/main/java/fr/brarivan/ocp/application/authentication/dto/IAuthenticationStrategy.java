package fr.brarivan.ocp.application.authentication.dto;

/**
 * Remote API of an authentication strategy used on the authentication page.
 *
 * @see fr.brarivan.ocp.application.authentication.controller.QueryAuthenticationStrategiesDataFetcher
 *
 */
public interface IAuthenticationStrategy {

    /**
     * Every strategy exposes a tab label, the only field common to all implementations.
     */
    public String tabLabel();
}
