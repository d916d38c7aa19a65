package fr.brarivan.perseus.server.meta.app.controllers;

import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Query data fetcher used to allow the front-end to get the list of all known metamodels.
 * 
 */
@QueryDataFetcher(type = "Viewer", field = "metamodels")
public class MetamodelsDataFetcher implements IDataFetcherWithFieldCoordinates<List<MetamodelDTO>> {

    /**
     * Supplied once through the constructor and reused for every query served by this fetcher.
     */
    private final IMetamodelService metamodelService;

    /**
     * Instantiates the data fetcher.
     * 
     * @param metamodelService
     *            metamodel service providing the list of registered metamodels.
     */
    public MetamodelsDataFetcher(IMetamodelService metamodelService) {
        this.metamodelService = metamodelService;
    }

    /**
     * Serves the "metamodels" field of the "Viewer" type, so this runs whenever a query asks for
     * that field.
     */
    @Override
    public List<MetamodelDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The environment is ignored: the field takes no arguments, and every caller gets the
        // service's full registered list.
        return this.metamodelService.getRegisteredMetamodels();
    }

}
