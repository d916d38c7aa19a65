/*
 * Resolves the paginated licenses field of the GraphQL Admin type as a Relay connection. The get
 * method turns the page and limit arguments into a Spring Data page request and fetches one page
 * of licenses. toConnection then wraps each license in an edge whose cursor is its Relay global
 * id, and adds page info carrying the total count.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseApplicationService;

import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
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
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * The data fetcher used to get Admin#licenses.
 *
 */
@QueryDataFetcher(type = "Admin", field = "licenses")
public class AdminLicensesDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<LicenseDTO>> {

    private static final String PAGE_ARGUMENT = "page";

    private static final String LIMIT_ARGUMENT = "limit";

    private final ILicenseApplicationService licenseApplicationService;

    public AdminLicensesDataFetcher(ILicenseApplicationService licenseApplicationService) {
        this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
    }

    @Override
    public Connection<LicenseDTO> get(DataFetchingEnvironment environment) throws Exception {
        // PageRequest pages are zero-based. A missing, zero or negative page falls back to 0: page
        // -3 gives the first page, and page 2 gives the third.
        int page = Optional.ofNullable((Integer) environment.getArgument(PAGE_ARGUMENT)).filter(pageArgument -> pageArgument > 0).orElse(0);
        // A missing, zero or negative limit falls back to 20 items per page; any positive limit is
        // used as given.
        int limit = Optional.ofNullable((Integer) environment.getArgument(LIMIT_ARGUMENT)).filter(limitArgument -> limitArgument > 0).orElse(20);
        PageRequest pageable = PageRequest.of(page, limit);
        Page<LicenseDTO> licensePage = this.licenseApplicationService.findAll(pageable);
        return this.toConnection(licensePage);
    }

    private Connection<LicenseDTO> toConnection(Page<LicenseDTO> licensePage) {
        List<Edge<LicenseDTO>> edges = licensePage.stream().map(licenseDTO -> {
            // Each cursor is the Relay global id built from the type name License and the license
            // UUID, so a cursor identifies a license rather than a position in the list.
            String globalId = new Relay().toGlobalId("License", licenseDTO.id().toString());
            ConnectionCursor cursor = new DefaultConnectionCursor(globalId);
            // The cast widens DefaultEdge to Edge, so the stream collects into a List of Edge as
            // Connection expects.
            return (Edge<LicenseDTO>) new DefaultEdge<>(licenseDTO, cursor);
        }).toList();

        // The start and end cursors are those of the first and last edge; on an empty page both
        // stay null.
        ConnectionCursor startCursor = edges.stream().findFirst().map(Edge::getCursor).orElse(null);
        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }
        // hasPrevious and hasNext come from the Spring page. The count is the total across all
        // pages, not the size of this page.
        var pageInfo = new PageInfoWithCount(startCursor, endCursor, licensePage.hasPrevious(), licensePage.hasNext(), licensePage.getTotalElements());
        return new DefaultConnection<>(edges, pageInfo);
    }
}
