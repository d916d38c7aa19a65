/*
 * Handles the registerLicense GraphQL mutation. It converts the raw input argument into a
 * RegisterLicenseInput through Jackson, lets the license application service register it, and
 * returns the payload that service produces.
 */
package fr.brarivan.ocp.application.license.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.license.dto.RegisterLicenseInput;
import fr.brarivan.ocp.application.license.services.api.ILicenseApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher for the registerLicense Mutation.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "registerLicense")
public class MutationRegisterLicenseDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final String INPUT_ARGUMENT = "input";

    private final ObjectMapper objectMapper;

    private final ILicenseApplicationService licenseApplicationService;

    public MutationRegisterLicenseDataFetcher(ObjectMapper objectMapper, ILicenseApplicationService licenseApplicationService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        // GraphQL delivers the input object as untyped data, typically a map, which convertValue
        // turns into RegisterLicenseInput. A null argument becomes null, and an unmappable value
        // makes Jackson throw IllegalArgumentException, so registerLicense is never called.
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        RegisterLicenseInput input = this.objectMapper.convertValue(argument, RegisterLicenseInput.class);
        return this.licenseApplicationService.registerLicense(input);
    }
}
