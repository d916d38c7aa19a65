/*
 * Resolves canView of OrganizationSettingsCapabilities from the organization name held in the
 * GraphQL local context, not from the parent value, and delegates to the capability evaluator with
 * the OrganizationSettings type and the view capability.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

@QueryDataFetcher(type = "OrganizationSettingsCapabilities", field = "canView")
public class OrganizationSettingsCapabilitiesCanViewDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    public OrganizationSettingsCapabilitiesCanViewDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        Map<String, Object> localContext = environment.getLocalContext();
        // Any non-null entry under organizationName is converted with toString; a missing key or
        // null value gives null.
        String organizationName = Optional.ofNullable(localContext.get("organizationName")).map(Object::toString).orElse(null);
        if (organizationName == null) {
            // With no organization name the answer is false and the evaluator is never called.
            return false;
        }
        return this.capabilityEvaluator.hasCapability("OrganizationSettings", organizationName, "view");
    }
}
