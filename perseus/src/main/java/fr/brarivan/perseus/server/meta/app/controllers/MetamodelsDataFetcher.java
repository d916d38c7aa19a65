/*
 * Answers the metamodels field of the Viewer GraphQL type with the metamodel service's registered
 * metamodels, reading no arguments and applying no mapping.
 */
package fr.brarivan.perseus.server.meta.app.controllers;

import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "metamodels")
public class MetamodelsDataFetcher implements IDataFetcherWithFieldCoordinates<List<MetamodelDTO>> {

	private final IMetamodelService metamodelService;

	public MetamodelsDataFetcher(IMetamodelService metamodelService) {
		this.metamodelService = Objects.requireNonNull(metamodelService);
	}

	@Override
	public List<MetamodelDTO> get(DataFetchingEnvironment environment) throws Exception {
		// The service's list is returned as is, so its order and emptiness reach the client
		// unchanged.
		return metamodelService.getRegisteredMetamodels();
	}
}
