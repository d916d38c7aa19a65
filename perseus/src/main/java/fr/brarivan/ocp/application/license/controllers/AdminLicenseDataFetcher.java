/*
 * Resolves the license field of the Admin GraphQL type: the licenseId argument is parsed as a UUID
 * and, if that succeeds, looked up through the license search service.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.UUIDParser;

/**
 * Data fetcher used to retrieve a license by its identifier.
 *
 */
@QueryDataFetcher(type = "Admin", field = "license")
public class AdminLicenseDataFetcher implements IDataFetcherWithFieldCoordinates<LicenseDTO> {

    /**
     * Must match the argument name declared for this field in the GraphQL schema.
     */
    private static final String LICENSE_ID = "licenseId";

    private final ILicenseSearchApplicationService licenseApplicationService;

    public AdminLicenseDataFetcher(ILicenseSearchApplicationService licenseApplicationService) {
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public LicenseDTO get(DataFetchingEnvironment environment) throws Exception {
        String licenseId = environment.getArgument(LICENSE_ID);
        // An unparsable id and an unknown license both end in a null result rather than an error.
        return new UUIDParser().parse(licenseId)
                .flatMap(this.licenseApplicationService::findById)
                .orElse(null);
    }
}
