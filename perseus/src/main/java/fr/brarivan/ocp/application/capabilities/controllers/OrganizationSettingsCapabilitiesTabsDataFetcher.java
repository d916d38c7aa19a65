/*
 * Resolves the tabs field of OrganizationSettingsCapabilities into one
 * OrganizationSettingsTabCapabilitiesDTO per requested tab id, each recording whether view is
 * granted for that tab. Tab ids come from the tabIds argument and the organization name from the
 * local context; the result keeps the argument's order and any duplicates.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.capabilities.dto.OrganizationSettingsTabCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;

/**
 * Fetches the tab capabilities of organization settings.
 *
 */
@QueryDataFetcher(type = "OrganizationSettingsCapabilities", field = "tabs")
public class OrganizationSettingsCapabilitiesTabsDataFetcher implements IDataFetcherWithFieldCoordinates<List<OrganizationSettingsTabCapabilitiesDTO>> {

    private static final String TAB_IDS_ARGUMENT = "tabIds";

    private final ICapabilityEvaluator capabilityEvaluator;

    public OrganizationSettingsCapabilitiesTabsDataFetcher(ICapabilityEvaluator capabilityEvaluator) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
    }

    @Override
    public List<OrganizationSettingsTabCapabilitiesDTO> get(DataFetchingEnvironment environment) throws Exception {
        List<String> tabIds = environment.getArgument(TAB_IDS_ARGUMENT);
        Map<String, Object> localContext = environment.getLocalContext();
        // A missing argument or local context yields an empty list without consulting the
        // evaluator.
        if (tabIds == null || localContext == null) {
            return List.of();
        }

        List<OrganizationSettingsTabCapabilitiesDTO> organizationSettingsTabCapabilities = List.of();

        // When the local context has no organization name, the empty list set above is returned,
        // so tabs are left out rather than reported as not viewable.
        Optional<String> optionalOrganizationName =  Optional.ofNullable(localContext.get("organizationName")).map(Object::toString);
        if (optionalOrganizationName.isPresent()) {
            organizationSettingsTabCapabilities = tabIds.stream().map(tabId -> this.toTabCapabilities(tabId, optionalOrganizationName.get())).toList();
        }

        return organizationSettingsTabCapabilities;
    }

    private OrganizationSettingsTabCapabilitiesDTO toTabCapabilities(String tabId, String projectId) {
        // Each tab is checked as its own capability type, e.g. tab id members gives
        // OrganizationSettings#members; the projectId parameter receives the organization name.
        String type = "OrganizationSettings#" + tabId;
        boolean canViewTab = this.capabilityEvaluator.hasCapability(type, projectId, "view");
        return new OrganizationSettingsTabCapabilitiesDTO(tabId, canViewTab);
    }
}
