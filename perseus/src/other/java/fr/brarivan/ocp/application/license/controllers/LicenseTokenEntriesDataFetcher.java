/*
 * Resolves the tokenEntries field of a GraphQL License by passing the parent license object to the
 * license application service.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Bound to the License type, so it runs once for every license in a result that selects
 * tokenEntries.
 */
@QueryDataFetcher(type = "License", field = "tokenEntries")
public class LicenseTokenEntriesDataFetcher implements IDataFetcherWithFieldCoordinates<List<LicenseTokenEntryDTO>> {

    private final ILicenseApplicationService licenseApplicationService;

    public LicenseTokenEntriesDataFetcher(ILicenseApplicationService licenseApplicationService) {
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public List<LicenseTokenEntryDTO> get(DataFetchingEnvironment environment) throws Exception {
        // Unlike the account privileges fetcher, the whole parent DTO is passed on, not just its
        // id. Any exception from the service propagates out of get without a wrapper.
        LicenseDTO license = environment.getSource();
        return this.licenseApplicationService.findAllTokenEnties(license);
    }
}
