package fr.brarivan.ocp.application.capabilities.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.capabilities.dto.UserCapabilitiesDTO;

import graphql.schema.DataFetchingEnvironment;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher associated with the field "User.capabilities".
 * 
 */
@QueryDataFetcher(type = "User", field = "capabilities")
public class UserCapabilitiesDataFetcher implements IDataFetcherWithFieldCoordinates<Object> {

	/**
	 * The parent field resolves to a UserDTO, so the source can be cast to it directly; any other
	 * source type fails with a ClassCastException.
	 */
	@Override
	public Object get(DataFetchingEnvironment environment) throws Exception {
		UserDTO userDTO = environment.getSource();

		// Only the username is carried over, and nested capability fields are resolved from it.
		return new UserCapabilitiesDTO(userDTO.username());
	}

}
