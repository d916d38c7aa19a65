/*
 * Resolves the compactResources field of a Model by asking the OSLC artifact service for the
 * model's project to return compact representations of the requested artifact URLs. The GraphQL
 * source gives a ModelDTO, whose id is looked up again in the model repository. The stored model
 * then supplies the project id and the uid used to find its assigned global configuration. That
 * optional configuration is passed with the project id to the provider, which returns the artifact
 * service that does the fetching.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.dto.model.ModelDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.graphql.AbstractOslcCompactResourceFetchResult;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetches the compact resources for a specific OSLC model elements.
 */
@QueryDataFetcher(type = "Model", field = "compactResources")
public class ModelCompactResourcesDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<AbstractOslcCompactResourceFetchResult>> {

    private static final Logger LOG = LoggerFactory.getLogger(ModelCompactResourcesDataFetcher.class);

    private static final String ARTIFACT_URLS_ARGUMENT = "artifactUrls";

    private final IOslcArtifactServiceProvider oslcArtifactServiceProvider;

    private final IGlobalConfService globalConfService;

    private final IModelRepository modelRepository;

    public ModelCompactResourcesDataFetcher(IOslcArtifactServiceProvider oslcArtifactService, IGlobalConfService globalConfService, IModelRepository modelRepository) {
        this.oslcArtifactServiceProvider = Objects.requireNonNull(oslcArtifactService);
        this.globalConfService = Objects.requireNonNull(globalConfService);
        this.modelRepository = Objects.requireNonNull(modelRepository);
    }

    @Override
    public Collection<AbstractOslcCompactResourceFetchResult> get(DataFetchingEnvironment environment) throws Exception {
        ModelDTO modelDTO = environment.getSource();
        // The list of artifact URLs goes to the artifact service unchanged; its size is otherwise
        // used only in the log line.
        List<String> artifactURLs = environment.getArgument(ARTIFACT_URLS_ARGUMENT);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query %s issued for model '%s' (id=%d) for %d friend server(s)", //$NON-NLS-1$
                SecurityContextHolder.getContext().getAuthentication().getName(), "compactResources", modelDTO.getName(), modelDTO.getId(), artifactURLs.size())); //$NON-NLS-1$
        }

        // The project id and uid come from the persisted model rather than the DTO, and an id with
        // no stored model fails the field with an IllegalArgumentException naming the model and
        // its id.
        IModel model = this.modelRepository.findById(modelDTO.getId())
            .orElseThrow(() -> new IllegalArgumentException(String.format("Model '%s' with id %d doesn't exist", modelDTO.getName(), modelDTO.getId())));

        // Empty when no global configuration is assigned to the model; the empty Optional is
        // passed on to the provider as is.
        Optional<IExtConfiguration> optConfig = globalConfService.getModelAssignedGlobalConf(model.getUid());

        // The service depends on both the project and the configuration, so the same URLs can
        // resolve against different configurations for different models of one project.
        IOslcArtifactService artifactService = oslcArtifactServiceProvider.get(model.getProjectId(), optConfig);
        return artifactService.fetchCompactResources(artifactURLs);
    }

}
