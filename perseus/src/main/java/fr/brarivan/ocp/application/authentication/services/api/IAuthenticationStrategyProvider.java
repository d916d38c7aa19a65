package fr.brarivan.ocp.application.authentication.services.api;

import fr.brarivan.ocp.application.authentication.dto.IAuthenticationStrategy;

import java.util.List;

/**
 * Used to retrieve all the {@link IAuthenticationStrategy} that can be used to authenticate into the application.
 */
public interface IAuthenticationStrategyProvider {

    /**
     * The order of the returned list is the order the client receives.
     */
    List<IAuthenticationStrategy> getAuthenticationStrategies();
}
