/*
 * Resolves the licenses field of the Admin GraphQL type as a Relay-style connection. get turns the
 * page and limit arguments into a PageRequest and fetches a LicensePage. toConnection then wraps
 * each LicenseDTO in an edge whose cursor is its global id. It builds page info with the total
 * count from the underlying Spring page, plus the active count from the LicensePage.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicensesConnection;
import fr.brarivan.ocp.application.license.services.api.ILicenseSearchApplicationService;
import fr.brarivan.ocp.application.license.services.api.LicensePage;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.Edge;
import graphql.relay.Relay;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.data.domain.PageRequest;

/**
 * Data fetcher used to retrieve the licenses.
 *
 */
@QueryDataFetcher(type = "Admin", field = "licenses")
public class AdminLicensesDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<LicenseDTO>> {

    private static final String PAGE_ARGUMENT = "page";

    private static final String LIMIT_ARGUMENT = "limit";

    private final ILicenseSearchApplicationService licenseApplicationService;

    public AdminLicensesDataFetcher(ILicenseSearchApplicationService licenseApplicationService) {
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public Connection<LicenseDTO> get(DataFetchingEnvironment environment) throws Exception {
        // Pages are zero-based; an absent, zero or negative page falls back to 0.
        int page = Optional.ofNullable((Integer) environment.getArgument(PAGE_ARGUMENT)).filter(pageArgument -> pageArgument > 0).orElse(0);
        // An absent, zero or negative limit falls back to 20; page 2 with limit 10, for example,
        // asks for items 20 to 29.
        int limit = Optional.ofNullable((Integer) environment.getArgument(LIMIT_ARGUMENT)).filter(limitArgument -> limitArgument > 0).orElse(20);
        var pageable = PageRequest.of(page, limit);
        var licensePage = this.licenseApplicationService.findAll(pageable);

        return this.toConnection(licensePage);
    }

    private Connection<LicenseDTO> toConnection(LicensePage licensePage) {
        List<Edge<LicenseDTO>> edges = licensePage.page().stream().map(licenseDTO -> {
            // The cursor is the Relay global id built from the type name "License" and the license
            // id, not an offset.
            var globalId = new Relay().toGlobalId("License", licenseDTO.id().toString());
            var cursor = new DefaultConnectionCursor(globalId);
            return (Edge<LicenseDTO>) new DefaultEdge<>(licenseDTO, cursor);
        }).toList();

        // On an empty page both the start and end cursors stay null.
        ConnectionCursor startCursor = edges.stream().findFirst().map(Edge::getCursor).orElse(null);
        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }

        var pageInfo = new PageInfoWithCount(startCursor, endCursor, licensePage.page().hasPrevious(), licensePage.page().hasNext(),
                licensePage.page().getTotalElements());

        // LicensesConnection carries the active count beside the edges and page info.
        return new LicensesConnection(edges, pageInfo, licensePage.activeCount());
    }

}
