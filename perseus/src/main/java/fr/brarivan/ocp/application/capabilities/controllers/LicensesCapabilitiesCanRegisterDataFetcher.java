/*
 * Resolves the canRegister field of the LicensesCapabilities GraphQL type by asking the capability
 * evaluator whether the viewer holds "register" on "License".
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

/**
 * Whether the viewer may register licenses (the "License" "register" capability, not tied to an existing license).
 */
@QueryDataFetcher(type = "LicensesCapabilities", field = "canRegister")
public class LicensesCapabilitiesCanRegisterDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * The injected evaluator is checked for null when the fetcher is built.
     */
    public LicensesCapabilitiesCanRegisterDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The identifier is null because no single license is in question, and the environment is
        // not read, so only the viewer's capabilities shape the answer.
        return this.capabilityEvaluator.hasCapability("License", null, "register");
    }
}
