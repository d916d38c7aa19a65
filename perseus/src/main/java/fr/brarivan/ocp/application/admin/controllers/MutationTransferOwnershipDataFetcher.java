/*
 * Resolves the transferOwnership GraphQL mutation. It reads the input argument, has Jackson
 * convert it into a TransferOwnershipInput record, and delegates to the admin application service,
 * whose payload becomes the mutation result.
 */
package fr.brarivan.ocp.application.admin.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.ocp.application.admin.dto.TransferOwnershipInput;
import fr.brarivan.ocp.application.admin.services.api.IAdminApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Mutation data fetcher implementation used to transfer owner of projects from an account to another account.
 * 
 */
@MutationDataFetcher(type = "Mutation", field = "transferOwnership")
public class MutationTransferOwnershipDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Name of the GraphQL argument that holds the mutation input; it must match the schema.
     */
    private static final String INPUT_ARGUMENT = "input";

    private final IAdminApplicationService adminApplicationService;

    private final ObjectMapper objectMapper;

    public MutationTransferOwnershipDataFetcher(IAdminApplicationService adminApplicationService, ObjectMapper objectMapper) {
        this.adminApplicationService = Objects.requireNonNull(adminApplicationService);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        Object argument = environment.getArgument(INPUT_ARGUMENT);
        // convertValue maps the argument's fields onto the record components by name, and a type
        // mismatch makes Jackson throw an IllegalArgumentException. No admin check happens here;
        // the admin service's PreAuthorize enforces it.
        TransferOwnershipInput input = this.objectMapper.convertValue(argument, TransferOwnershipInput.class);
        return this.adminApplicationService.transferOwnership(input);
    }

}
