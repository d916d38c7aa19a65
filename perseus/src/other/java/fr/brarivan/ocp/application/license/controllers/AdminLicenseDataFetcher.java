/*
 * Resolves the license field of the GraphQL Admin type. It reads the licenseId argument as a
 * string, parses it into a UUID, and looks up the license through the license application service.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.UUIDParser;

/**
 * The data fetcher used to get a specific Admin#license.
 *
 */
@QueryDataFetcher(type = "Admin", field = "license")
public class AdminLicenseDataFetcher implements IDataFetcherWithFieldCoordinates<LicenseDTO> {

    private static final String LICENSE_ID = "licenseId";

    private final ILicenseApplicationService licenseApplicationService;

    public AdminLicenseDataFetcher(ILicenseApplicationService licenseApplicationService) {
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public LicenseDTO get(DataFetchingEnvironment environment) throws Exception {
        String licenseId = environment.getArgument(LICENSE_ID);
        // When parsing yields no UUID, or the lookup finds no license, the field resolves to null
        // rather than an error object.
        return new UUIDParser().parse(licenseId).flatMap(this.licenseApplicationService::findById).orElse(null);
    }
}
