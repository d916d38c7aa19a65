/*
 * Resolves canDeleteWebhook of ProjectCapabilities using the projectId stored in the GraphQL local
 * context, then asks the capability evaluator whether that Project grants delete_webhook.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

/**
 * Fetches the delete webhook capability of a project.
 *
 */
@QueryDataFetcher(type = "ProjectCapabilities", field = "canDeleteWebhook")
public class ProjectCapabilitiesCanDeleteWebhookDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    public ProjectCapabilitiesCanDeleteWebhookDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        Map<String, Object> localContext = environment.getLocalContext();
        // The entry is converted with toString, so an id object such as a UUID is sent as its text
        // form; a missing key or null value yields null.
        String projectId = Optional.ofNullable(localContext.get("projectId")).map(Object::toString).orElse(null);
        if (projectId == null) {
            // A missing project id short-circuits to false without calling the evaluator.
            return false;
        }
        return this.capabilityEvaluator.hasCapability("Project", projectId, "delete_webhook");
    }
}
