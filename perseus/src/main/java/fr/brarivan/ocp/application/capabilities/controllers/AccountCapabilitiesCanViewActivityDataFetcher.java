/*
 * Resolves canViewActivity on AccountCapabilities by asking the capability evaluator whether the
 * view_activity capability holds for the Account named by the source's username.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.AccountCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "AccountCapabilities", field = "canViewActivity")
public class AccountCapabilitiesCanViewActivityDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * A null evaluator makes construction fail with a NullPointerException.
     */
    public AccountCapabilitiesCanViewActivityDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The username from this DTO is the only input besides the fixed type and capability
        // strings, so the result depends on the evaluator's rules for that account.
        AccountCapabilitiesDTO accountCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("Account", accountCapabilitiesDTO.username(), "view_activity");
    }
}
