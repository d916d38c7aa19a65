/*
 * Resolves the Viewer.uiExtensions GraphQL field by passing the requested location argument
 * straight to the UI extension service and returning the extensions it lists.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.data.UIExtension;
import fr.brarivan.perseus.server.app.services.IUIExtensionService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Query data fetcher in charge of handling queries to retrieve the available {@link UIExtension}.
 *
 */
@QueryDataFetcher(type = "Viewer", field = "uiExtensions")
public class UIExtensionsDataFetcher implements IDataFetcherWithFieldCoordinates<List<UIExtension>> {

    private static final String LOCATION_ARGUMENT = "location";

    private final IUIExtensionService uiExtensionService;

    public UIExtensionsDataFetcher(IUIExtensionService uiExtensionService) {
        super();
        this.uiExtensionService = Objects.requireNonNull(uiExtensionService);
    }

    @Override
    public List<UIExtension> get(DataFetchingEnvironment environment) throws Exception {
        // The location is forwarded unchanged; if the client omits the argument, the service
        // receives null.
        String location = environment.getArgument(LOCATION_ARGUMENT);
        return this.uiExtensionService.getUIExtensions(location);
    }

}
