/*
 * Resolves the tokenEntries field of each License object by passing the parent license to the
 * search service, which returns that license's token entries.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher used to retrieve the token entries for a license.
 *
 */
@QueryDataFetcher(type = "License", field = "tokenEntries")
public class LicenseTokenEntriesDataFetcher implements IDataFetcherWithFieldCoordinates<List<LicenseTokenEntryDTO>> {

    private final ILicenseSearchApplicationService licenseApplicationService;

    public LicenseTokenEntriesDataFetcher(ILicenseSearchApplicationService licenseApplicationService) {
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public List<LicenseTokenEntryDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the already resolved parent License value, such as one returned by the
        // license or licenses fields, so this runs once for each License object whose tokenEntries
        // are requested.
        final LicenseDTO license = environment.getSource();
        return this.licenseApplicationService.findAllTokenEntries(license);
    }
}
