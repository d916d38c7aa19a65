/*
 * Handles the registerLicense GraphQL mutation: the ObjectMapper turns the input argument into a
 * RegisterLicenseInput, which is handed to the license registration service, and that service's
 * payload becomes the mutation result.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.RegisterLicenseInput;
import fr.brarivan.ocp.application.license.services.api.ILicenseRegistrationApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

import tools.jackson.databind.ObjectMapper;

@MutationDataFetcher(type = "Mutation", field = "registerLicense")
public class MutationRegisterLicenseDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Key under which GraphQL passes the mutation input object.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ILicenseRegistrationApplicationService licenseCreationApplicationService;

    public MutationRegisterLicenseDataFetcher(ObjectMapper objectMapper, ILicenseRegistrationApplicationService licenseCreationApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.licenseCreationApplicationService = Objects.requireNonNull(licenseCreationApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue copies the map of input fields into RegisterLicenseInput by property name,
        // with no further checks in this class.
        RegisterLicenseInput input = this.objectMapper.convertValue(argument, RegisterLicenseInput.class);
        // Nothing is caught here; the service's payload, or any exception it raises, reaches the
        // GraphQL engine directly.
        return this.licenseCreationApplicationService.registerLicense(input);
    }

}
