/*
 * Resolves the capabilities field of Account by wrapping the account's username in an
 * AccountCapabilitiesDTO, which the AccountCapabilities field fetchers read as their source.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.capabilities.dto.AccountCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Account", field = "capabilities")
public class AccountCapabilitiesDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    /**
     * No capability is evaluated here; each capability field is computed by its own fetcher, and
     * only when a query asks for it.
     */
    @Override
    public Object get(DataFetchingEnvironment environment) throws Exception {
        AccountDTO accountDTO = environment.getSource();
        return new AccountCapabilitiesDTO(accountDTO.username());
    }
}
