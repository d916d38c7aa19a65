/*
 * Resolves the oslcArtifactDescriptor field of a Project, which describes one OSLC artifact
 * identified by URL, optionally within a configuration. The fetcher first looks for a stored
 * external resource that matches the project, the URL and the configuration. It reuses that
 * resource's properties unless a refresh is requested or nothing usable is stored. Otherwise it
 * fetches the artifact as RDF/XML through the project's artifact service and reads the id, source
 * URL, title and types from the RDF model. Results are wrapped in a DataFetcherResult, so an
 * authentication challenge from the remote server reaches the client as a GraphQL error rather
 * than as an exception.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.dto.URIRef;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcArtifactDescriptor;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcType;
import fr.brarivan.perseus.server.oslc.services.OslcArtifactFetcher;
import fr.brarivan.perseus.server.oslc.services.OslcArtifactService;
import fr.brarivan.perseus.server.oslc.util.RdfModel;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetches the OSLC artifact descriptor for a given project.
 */
@QueryDataFetcher(type = "Project", field = "oslcArtifactDescriptor")
public class ProjectOslcArtifactDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<OslcArtifactDescriptor>> {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectOslcArtifactDataFetcher.class);

    /**
     * This name and the two constants below must match the argument names declared for the field
     * in the GraphQL schema.
     */
    private static final String ARTIFACT_URL_ARGUMENT = "artifactUrl"; //$NON-NLS-1$

    private static final String REFRESH_ARGUMENT = "refresh"; //$NON-NLS-1$

    private static final String CONFIG_URI_ARGUMENT = "configurationUri"; //$NON-NLS-1$

    private final IOslcArtifactServiceProvider artifactServiceProvider;

    private final IExtResourceRepository extResRepository;

    private final IExtConfigurationRepository extConfigurationRepository;

    /**
     * Converts an AuthenticationRequired raised during a remote fetch into an error result for the
     * client.
     */
    private final IAuthenticationRequiredHandler authenticationRequiredHandler;

    public ProjectOslcArtifactDataFetcher(IOslcArtifactServiceProvider artifactServiceProvider, IExtResourceRepository extResRepository,
            IExtConfigurationRepository extConfigurationRepository, IAuthenticationRequiredHandler authenticationRequiredHandler) {
        this.artifactServiceProvider = Objects.requireNonNull(artifactServiceProvider);
        this.extResRepository = Objects.requireNonNull(extResRepository);
        this.extConfigurationRepository = Objects.requireNonNull(extConfigurationRepository);
        this.authenticationRequiredHandler = Objects.requireNonNull(authenticationRequiredHandler);
    }

    @Override
    public DataFetcherResult<OslcArtifactDescriptor> get(DataFetchingEnvironment environment) {
        ProjectDTO project = environment.getSource();
        String projectId = project.id();

        String artifactUrl = environment.getArgument(ARTIFACT_URL_ARGUMENT);
        // configurationUri is optional; when it is absent the artifact is looked up, and if needed
        // fetched, with no configuration.
        Optional<String> optConfigUrl = Optional.ofNullable(environment.getArgument(CONFIG_URI_ARGUMENT));
        // Defaults to false when the argument is not given, so the stored copy is used whenever
        // one is usable.
        boolean refresh = environment.getArgumentOrDefault(REFRESH_ARGUMENT, false);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query %s issued for project '%s' (%s), artifact='%s', config=%s, refresh=%b", //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName(), "oslcArtifactDescriptor", //$NON-NLS-1$
                    project.name(), projectId, artifactUrl, optConfigUrl.map(c -> "'" + c + "'").orElse(null), refresh));
        }

        // A configuration URI that matches no stored configuration also gives an empty Optional,
        // so it is handled exactly like no configuration.
        Optional<IExtConfiguration> optConfig = optConfigUrl
                .flatMap(configUrl -> extConfigurationRepository.findByProjectAndUri(projectId, configUrl));
        // With a known configuration, the stored resource is searched under that configuration's
        // URI; otherwise only a resource stored with no configuration can match. For example, an
        // unknown configurationUri plus a no-configuration resource stored for the URL returns
        // that resource.
        Optional<IExtResource> optExtRes = optConfig
                .map(config -> extResRepository.findByProjectAndUriWithConfig(projectId, artifactUrl, config.getUri()))
                .orElseGet(() -> extResRepository.findByProjectAndUriWithNoConfig(projectId, artifactUrl));

        try {
            OslcArtifactDescriptor art;
            // Three cases force a remote fetch: refresh=true, no stored resource, or a stored
            // resource whose props are null. For example, refresh=false with a stored resource
            // that has props takes the else branch and makes no network call.
            if (refresh || optExtRes.isEmpty() || optExtRes.get().getProps() == null) {
                // The service is chosen from the project and the same resolved configuration used
                // for the lookup, so the lookup and the fetch use one configuration.
                IOslcArtifactService artifactService = artifactServiceProvider.get(projectId, optConfig);
                art = fetchArtifact(artifactUrl, artifactService);
            } else {
                IExtResource extResource = optExtRes.get();
                art = OslcArtifactService.extResToArtifactDescriptor(extResource);
            }
            return DataFetcherResult.<OslcArtifactDescriptor>newResult().data(art).build();
        } catch (AuthenticationRequired e) {
            // Only authentication challenges are turned into error results; other failures from
            // fetchArtifact, such as the RuntimeException for an RDF error, propagate out of get.
            return authenticationRequiredHandler.toErrorDataFetcherResult(e);
        }
    }

    /**
     * Handles three RDF result kinds: a model becomes a descriptor, an authentication challenge
     * becomes AuthenticationRequired, and an error becomes a RuntimeException carrying its
     * message. Any other kind ends in IllegalStateException.
     */
    private OslcArtifactDescriptor fetchArtifact(String artifactUrl, IOslcArtifactService artifactService) throws AuthenticationRequired {
        IRdfRestClient.IRdfResult rdfResult = artifactService.fetchOslcArtifact(artifactUrl, OslcArtifactFetcher.OslcArtifactRepresentation.RDF_XML); // NOSONAR
        if (rdfResult instanceof IRdfRestClient.RdfModelResult) {
            var modelResult = (IRdfRestClient.RdfModelResult) rdfResult;
            Model model = modelResult.model();

            RdfModel rdfModel = new RdfModel(artifactUrl, model);

            OslcArtifactDescriptor artifact = new OslcArtifactDescriptor();
            artifact.setArtifactUrl(artifactUrl);
            // Identifier, source URL and title are optional: each setter runs only when RdfModel
            // finds a value, and otherwise the field keeps its default.
            rdfModel.findIdentifier().ifPresent(id -> artifact.setId(id));
            rdfModel.findSourceURL().ifPresent(sourceUrl -> artifact.setSourceUrl(sourceUrl));
            rdfModel.findTitle().ifPresent(title -> artifact.setTitle(title));

            Set<String> rdfTypes = rdfModel.getRdfTypes();
            List<OslcType> types = new ArrayList<>(rdfTypes.size());
            // The list is attached before it is filled, so the descriptor ends up holding every
            // type added in the loop below.
            artifact.setTypes(types);
            for (String rdfType : rdfTypes) {
                try {
                    URI uri = URI.create(rdfType);
                    OslcType type = new OslcType();
                    type.setUri(uri);
                    types.add(type);

                    URIRef ref = new URIRef(uri);
                    // The label is the local name of the type URI as computed by URIRef.
                    type.setLabel(ref.getLocalName());
                } catch (Exception e) {
                    // Types that cannot be handled as URIs are skipped
                }
            }
            return artifact;

        } else if (rdfResult instanceof IRdfRestClient.AuthenticationRequiredResult) {
            var authRequired = (IRdfRestClient.AuthenticationRequiredResult) rdfResult;
            throw new AuthenticationRequired(authRequired.challenge(), authRequired.friendDescriptor());
        } else if (rdfResult instanceof IRdfRestClient.RdfErrorResult) {
            var errorResult = (IRdfRestClient.RdfErrorResult) rdfResult;
            throw new RuntimeException(errorResult.message());
        }
        // Reached only by a result that is none of the three kinds handled above.
        throw new IllegalStateException();
    }

}
