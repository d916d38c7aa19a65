/*
 * Resolves the representation field of an EditingContext by looking up the context from the parent
 * id, asking the editing-context-aware metadata service for the representation with the given id,
 * and wrapping the outcome in a DataFetcherResult. Whether found or not, the result carries a copy
 * of the incoming local context extended with the representation id, so child fields can read that
 * id. A missing context and a missing representation both give null data with the same
 * ValidationError message, rather than an exception.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.services.IEditingContextAwareRepresentationMetadataSearchService;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;
import graphql.validation.ValidationError;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.core.graphql.dto.RepresentationMetadataDTO;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "EditingContext", field = "representation")
public class PerseusEditingContextRepresentationDataFetcher
        implements IDataFetcherWithFieldCoordinates<DataFetcherResult<RepresentationMetadataDTO>> {

    private static final String REPRESENTATION_ID_ARGUMENT = "representationId";

    private final IEditingContextSearchService editingContextSearchService;

    private IEditingContextAwareRepresentationMetadataSearchService editingContextAwareRepresentationMetadataSearchService;

    public PerseusEditingContextRepresentationDataFetcher(IEditingContextSearchService editingContextSearchService,
                                                          IEditingContextAwareRepresentationMetadataSearchService editingContextAwareRepresentationMetadataSearchService) {
        this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
        this.editingContextAwareRepresentationMetadataSearchService = Objects.requireNonNull(editingContextAwareRepresentationMetadataSearchService);
    }

    @Override
    public DataFetcherResult<RepresentationMetadataDTO> get(DataFetchingEnvironment environment) throws Exception {
        String editingContextId = environment.getSource();

        Optional<IEditingContext> optEditingContext = this.editingContextSearchService.findById(editingContextId);

        // Read before the lookup because both the local context and the error message need it even
        // when no context exists.
        String representationId = environment.getArgument(REPRESENTATION_ID_ARGUMENT);

        // Copying into a new map keeps the parent's local context unchanged when the id is added;
        // HashMap's copy constructor throws NullPointerException if no local context was supplied.
        Map<String, Object> localContext = new HashMap<>(environment.getLocalContext());
        localContext.put(REPRESENTATION_ID_ARGUMENT, representationId);

        // flatMap folds both absences into one chain: an empty context Optional or empty metadata
        // both fall through to orElseGet.
        return optEditingContext.flatMap(editingContext -> this.editingContextAwareRepresentationMetadataSearchService.findRepresentationMetadataById(editingContext, representationId))
                .map(representationMetadata -> DataFetcherResult.<RepresentationMetadataDTO>newResult().data(representationMetadata).localContext(localContext).build())
                .orElseGet(() -> DataFetcherResult.<RepresentationMetadataDTO>newResult().error(ValidationError.newValidationError().description(String.format("Representation '%s' not found in editing context '%s'.", representationId, editingContextId)).build()).localContext(localContext).build());
    }
}
