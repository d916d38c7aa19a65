/*
 * Resolves canEdit on AccountCapabilities by asking the capability evaluator whether the edit
 * capability holds for the Account named by the source's username.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.AccountCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "AccountCapabilities", field = "canEdit")
public class AccountCapabilitiesCanEditDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * A null evaluator makes construction fail with a NullPointerException.
     */
    public AccountCapabilitiesCanEditDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The source must be an AccountCapabilitiesDTO, such as the one
        // AccountCapabilitiesDataFetcher builds; any other source type fails here with a
        // ClassCastException.
        AccountCapabilitiesDTO accountCapabilitiesDTO = environment.getSource();
        return this.capabilityEvaluator.hasCapability("Account", accountCapabilitiesDTO.username(), "edit");
    }
}
