/*
 * Resolves the privileges field of a GraphQL Account. It takes the parent account that GraphQL has
 * already resolved and asks the privilege application service for every privilege held by that
 * account's id. The service call runs inside the exception wrapper rather than directly.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.license.dto.PrivilegeDTO;
import fr.brarivan.ocp.application.license.services.api.IPrivilegeApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

/**
 * The data fetcher for a specific account's privileges.
 *
 */
@QueryDataFetcher(type = "Account", field = "privileges")
public class AccountPrivilegesDataFetcher implements IDataFetcherWithFieldCoordinates<List<PrivilegeDTO>> {

    private final IExceptionWrapper exceptionWrapper;

    private final IPrivilegeApplicationService privilegeApplicationService;

    public AccountPrivilegesDataFetcher(IExceptionWrapper exceptionWrapper, IPrivilegeApplicationService privilegeApplicationService) {
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.privilegeApplicationService = Objects.requireNonNull(privilegeApplicationService);
    }

    @Override
    public List<PrivilegeDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the parent Account object resolved one level up, so this fetcher runs once
        // for each account whose privileges field is selected.
        AccountDTO accountDTO = environment.getSource();
        // wrapList is given a supplier, so the service call runs inside the wrapper, which decides
        // how the list result is produced.
        return this.exceptionWrapper
                .wrapList(() -> this.privilegeApplicationService.findAllByAccountId(accountDTO.id()));
    }
}
