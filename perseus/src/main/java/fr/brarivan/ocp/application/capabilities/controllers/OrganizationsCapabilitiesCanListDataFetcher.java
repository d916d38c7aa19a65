/*
 * Resolves the canList field of the OrganizationsCapabilities GraphQL type by asking the
 * capability evaluator whether the viewer holds "list" on "Organization".
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

/**
 * Whether the viewer may list organizations (the "Organization" "list" capability, not tied to an existing organization).
 */
@QueryDataFetcher(type = "OrganizationsCapabilities", field = "canList")
public class OrganizationsCapabilitiesCanListDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    /**
     * The injected evaluator is checked for null when the fetcher is built.
     */
    public OrganizationsCapabilitiesCanListDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // A null identifier means the check covers the Organization type, not one organization,
        // and the environment is not read for arguments.
        return this.capabilityEvaluator.hasCapability("Organization", null, "list");
    }
}
