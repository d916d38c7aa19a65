/*
 * Resolves the canList field of the LicensesCapabilities GraphQL type by asking the capability
 * evaluator whether the viewer holds "list" on "License".
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

/**
 * Whether the viewer may list licenses (the "License" "list" capability, not tied to an existing license).
 */
@QueryDataFetcher(type = "LicensesCapabilities", field = "canList")
public class LicensesCapabilitiesCanListDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * The evaluator arrives through the constructor; a null one fails at construction.
     */
    public LicensesCapabilitiesCanListDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // A null identifier asks about the License type as a whole. The environment is ignored, so
        // the field's arguments and source play no part.
        return this.capabilityEvaluator.hasCapability("License", null, "list");
    }
}
