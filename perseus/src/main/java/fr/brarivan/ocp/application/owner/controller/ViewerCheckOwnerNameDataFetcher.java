/*
 * Resolves the GraphQL field checkOwnerName on the Viewer type. It reads the ownerName argument
 * and hands it to the owner application service, and that service's IPayload becomes the field's
 * value.
 */
package fr.brarivan.ocp.application.owner.controller;

import fr.brarivan.ocp.application.owner.services.api.IOwnerApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "checkOwnerName")
public class ViewerCheckOwnerNameDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    /**
     * Must match the argument name declared for this field in the GraphQL schema.
     */
    private static final String OWNER_NAME_ARGUMENT = "ownerName";

    private final IOwnerApplicationService ownerApplicationService;

    public ViewerCheckOwnerNameDataFetcher(IOwnerApplicationService ownerApplicationService) {
        this.ownerApplicationService = Objects.requireNonNull(ownerApplicationService);
    }


    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        String ownerName = environment.getArgument(OWNER_NAME_ARGUMENT);
        // No validation happens here: graphql-java returns null for an absent argument, and that
        // null is passed through unchanged.
        return this.ownerApplicationService.checkOwnerName(ownerName);
    }
}
