/*
 * Resolves the representations field of an EditingContext into a Relay-style connection. The
 * connection holds only the representation metadata whose ids are passed in the representationIds
 * argument. get looks up the editing context by the id given as source and maps each requested id
 * through the editing-context-aware metadata search. It drops ids with no result and wraps the
 * rest in a single unpaged page. toConnection then turns that page into edges with global-id
 * cursors and a per-edge local context. If the argument is absent or no editing context is found,
 * the empty page gives a connection with no edges and a total count of zero.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.services.IEditingContextAwareRepresentationMetadataSearchService;

import graphql.execution.DataFetcherResult;
import graphql.relay.Connection;
import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.Edge;
import graphql.relay.Relay;
import graphql.schema.DataFetchingEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.core.graphql.dto.PageInfoWithCount;
import org.eclipse.sirius.components.core.graphql.dto.RepresentationMetadataDTO;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Returns the representations of an editing context whose metadata is mapped to one of the ids given
 * in the GraphQL argument representationIds. Returns an empty connection if no ids are provided.
 */
@QueryDataFetcher(type = "EditingContext", field = "representations")
public class PerseusEditingContextRepresentationsDataFetcher implements IDataFetcherWithFieldCoordinates<Connection<DataFetcherResult<RepresentationMetadataDTO>>> {
    
	/**
	 * Name of the GraphQL argument read in get; when the argument is null, the result stays empty.
	 */
	private static final String REPRESENTATION_IDS_ARGUMENT = "representationIds";

    private IEditingContextSearchService editingContextSearchService;

    private IEditingContextAwareRepresentationMetadataSearchService editingContextAwareRepresentationMetadataSearchService;

    /**
     * Both services are required; a null argument throws NullPointerException at construction.
     */
    public PerseusEditingContextRepresentationsDataFetcher(IEditingContextSearchService editingContextSearchService, IEditingContextAwareRepresentationMetadataSearchService editingContextAwareRepresentationMetadataSearchService) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
        this.editingContextAwareRepresentationMetadataSearchService = Objects.requireNonNull(editingContextAwareRepresentationMetadataSearchService);
    }

    @Override
    public Connection<DataFetcherResult<RepresentationMetadataDTO>> get(DataFetchingEnvironment environment) throws Exception {
        // The source is taken as the editing context id string; a source of any other type fails
        // with ClassCastException.
        String editingContextId = environment.getSource();
        Optional<IEditingContext> optEditingContext = this.editingContextSearchService.findById(editingContextId);
        // Default result kept when the argument is missing or no context matches: an empty page,
        // which gives zero edges and a count of 0.
        Page<RepresentationMetadataDTO> representationMetadataPage = Page.empty();

        //CHECK IF REPRESENTATIONS IDS ARE SPECIFIED IN THE QUERY, THEN FETCH THE DATA
        List<String> representationIds = environment.getArgument(REPRESENTATION_IDS_ARGUMENT);
        // An empty list passes this check but still produces a page with zero elements.
        if (representationIds != null && optEditingContext.isPresent()) {
        	IEditingContext editingContext = optEditingContext.get();
        	
        	//GET THE REPRESENTATIONS METADATA CORRESPONDING TO THE PROVIDED KEYS IF SPECIFIED AND ACCESSIBLE
        	var allRepresentationMetadata = representationIds.stream()
        			.map(rid -> editingContextAwareRepresentationMetadataSearchService.findRepresentationMetadataById(editingContext, rid))
        			.flatMap(Optional::stream)
        			.toList();
        
        	// Everything found goes into one unpaged page whose total equals the list size, so the
        	// connection reports neither a previous nor a next page.
        	representationMetadataPage = new PageImpl<>(allRepresentationMetadata, Pageable.unpaged(), allRepresentationMetadata.size());
        }
        
        return this.toConnection(environment, representationMetadataPage);
    }

    /**
     * Each metadata becomes one edge whose result carries a local context for child fetchers.
     */
    private Connection<DataFetcherResult<RepresentationMetadataDTO>> toConnection(DataFetchingEnvironment environment, Page<RepresentationMetadataDTO> representationMetadataPage) {
        List<Edge<DataFetcherResult<RepresentationMetadataDTO>>> edges = representationMetadataPage.stream().map(representationMetadata -> {
            // graphql-java's Relay helper Base64-encodes "RepresentationMetadata:<id>", so each
            // cursor is opaque but decodes back to the metadata id.
            String globalId = new Relay().toGlobalId("RepresentationMetadata", representationMetadata.id().toString());
            ConnectionCursor cursor = new DefaultConnectionCursor(globalId);

            // A fresh copy is made for each edge, so putting representationId for one edge does
            // not alter the parent's map or sibling edges. The parent local context must be a map.
            Map<String, Object> localContext = new HashMap<>(environment.getLocalContext());
            localContext.put("representationId", representationMetadata.id().toString());

            return (Edge<DataFetcherResult<RepresentationMetadataDTO>>) new DefaultEdge<>(DataFetcherResult.<RepresentationMetadataDTO>newResult()
                    .data(representationMetadata)
                    .localContext(localContext)
                    .build(), cursor);
        }).toList();

        // Start and end cursors are the first and last edge cursors, or null when there are no
        // edges. With one edge, both are the same cursor.
        ConnectionCursor startCursor = edges.stream().findFirst().map(Edge::getCursor).orElse(null);
        ConnectionCursor endCursor = null;
        if (!edges.isEmpty()) {
            endCursor = edges.get(edges.size() - 1).getCursor();
        }

        // PageInfoWithCount adds the total element count to the usual page info; here that count
        // equals the number of edges.
        PageInfoWithCount pageInfo = new PageInfoWithCount(startCursor, endCursor, representationMetadataPage.hasPrevious(), representationMetadataPage.hasNext(),
                representationMetadataPage.getTotalElements());
        return new DefaultConnection<>(edges, pageInfo);
    }
}
