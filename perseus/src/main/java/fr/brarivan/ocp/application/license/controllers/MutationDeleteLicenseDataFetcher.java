/*
 * Handles the deleteLicense GraphQL mutation by converting the input argument into a
 * DeleteLicenseInput and returning the payload produced by the license deletion service.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.DeleteLicenseInput;
import fr.brarivan.ocp.application.license.services.api.ILicenseDeletionApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "deleteLicense")
public class MutationDeleteLicenseDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Key of the mutation input argument, as named in the GraphQL schema.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ILicenseDeletionApplicationService licenseDeleteApplicationService;

    public MutationDeleteLicenseDataFetcher(ObjectMapper objectMapper, ILicenseDeletionApplicationService licenseDeleteApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.licenseDeleteApplicationService = Objects.requireNonNull(licenseDeleteApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // The argument arrives as a generic map of input fields; the ObjectMapper binds those
        // fields onto DeleteLicenseInput by property name.
        DeleteLicenseInput input = this.objectMapper.convertValue(argument, DeleteLicenseInput.class);
        // Whatever payload the service builds, for success or error, goes back as the mutation
        // result; exceptions are not caught here.
        return this.licenseDeleteApplicationService.deleteLicense(input);
    }

}
