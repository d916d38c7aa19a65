/*
 * Resolves a User's capabilities field to a new UserCapabilitiesDTO holding just the username,
 * which the UserCapabilities field fetchers read as their parent value.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.capabilities.dto.UserCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "User", field = "capabilities")
public class UserCapabilitiesDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

    @Override
    public Object get(DataFetchingEnvironment environment) throws Exception {
        UserDTO userDTO = environment.getSource();
        // No capability is evaluated here; each boolean field checks its own capability only when
        // selected.
        return new UserCapabilitiesDTO(userDTO.username());
    }
}
