/*
 * Handles the getPreview GraphQL mutation, which fetches the compact OSLC representation of a
 * remote artifact and returns its preview. get strips the query and fragment from the artifact URL
 * and picks the artifact service for the project and the model's assigned global configuration. It
 * maps each kind of fetch result onto a payload: a preview on success, an authentication payload
 * when the remote side sends a challenge, or an ErrorPayload otherwise. Any exception in that
 * block also becomes an ErrorPayload, and ensureHints fills missing preview size hints from the
 * configured defaults.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactService;
import fr.brarivan.perseus.server.oslc.api.IOslcArtifactServiceProvider;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.graphql.GetPreviewInput;
import fr.brarivan.perseus.server.oslc.api.graphql.GetPreviewSuccessPayload;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;
import fr.brarivan.perseus.server.oslc.discovery.RdfExtractor;
import fr.brarivan.perseus.server.oslc.globalconf.api.IGlobalConfService;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Compact;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Preview;
import fr.brarivan.perseus.server.oslc.services.OslcArtifactFetcher;

import graphql.schema.DataFetchingEnvironment;

import java.net.URI;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "getPreview")
public class MutationGetPreviewDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationGetPreviewDataFetcher.class);

    /**
     * Dependencies are field-injected after the no-argument constructor, so none is usable inside
     * the constructor.
     */
    @Autowired
    private IAuthenticationRequiredHandler authRequiredHandler;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private IOslcArtifactServiceProvider oslcArtifactServiceProvider;

    @Autowired
    private IGlobalConfService globalConfService;

    @Autowired
    private RdfExtractor rdfExtractor;

    @Autowired
    private OslcProperties oslcProps;

    public MutationGetPreviewDataFetcher() {
        super();
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) {
        Object argument = environment.getArgument("input");
        var input = this.objectMapper.convertValue(argument, GetPreviewInput.class);

        // The raw URL is kept for logging; only the cleaned form below is fetched.
        String artifactUrl = input.artifactUrl();

        if (LOG.isInfoEnabled()) {
            LOG.info("%s - Request '%s' in project '%s' and model %d to load preview of remote artifact %s submitted.".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.projectId(),
                    input.modelId(),
                    input.artifactUrl()
            ));
        }

        IPayload payload;
        try {
            // Drop the query and fragment from the artifact URL
            URI uri = new URI(artifactUrl);
            String cleanedUrl = (uri.getScheme() != null ? uri.getScheme() + ":" : "")
                    + (uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "")
                    + (uri.getRawPath() != null ? uri.getRawPath() : "");

            // The artifact service is chosen from the project id together with the global
            // configuration assigned to the input's model.
            IOslcArtifactService artifactService = this.oslcArtifactServiceProvider.get(input.projectId(), this.globalConfService.getModelAssignedGlobalConf(input.modelId()));

            // Only the COMPACT representation is requested, and the preview is read from it.
            IRdfRestClient.IRdfResult requestResult = artifactService.fetchOslcArtifact(cleanedUrl, OslcArtifactFetcher.OslcArtifactRepresentation.COMPACT);
            if (requestResult instanceof IRdfRestClient.RdfModelResult rdfModelResult) {
                Compact compact = this.rdfExtractor.getCompact(rdfModelResult.model(), rdfModelResult.resourceURL());
                // The small preview wins over the large one, and only the chosen one passes
                // through ensureHints. When neither is present the preview is null, and a success
                // payload is still returned without a preview.
                Preview preview = compact.getSmallPreview()
                        .or(() -> compact.getLargePreview())
                        .map(this::ensureHints)
                        .orElse(null);
                payload = new GetPreviewSuccessPayload(input.id(), preview);

            } else if (requestResult instanceof IRdfRestClient.AuthenticationRequiredResult authenticationRequiredResult) {
                // The remote challenge and friend descriptor are wrapped in an
                // AuthenticationRequired object that is never thrown. The handler converts it
                // straight into the payload for this request id.
                payload = this.authRequiredHandler.toPayload(new AuthenticationRequired(authenticationRequiredResult.challenge(),
                                authenticationRequiredResult.friendDescriptor()), input.id());
            } else if (requestResult instanceof IRdfRestClient.RdfErrorResult rdfErrorResult) {
                payload = new ErrorPayload(input.id(), rdfErrorResult.message());
            } else {
                // Any other result type falls back to an ErrorPayload holding its toString.
                payload = new ErrorPayload(input.id(), requestResult.toString());
            }
        } catch (Exception e) {
            // Catches failures from URL parsing, service lookup, fetching and extraction, so each
            // of them reaches the client as an ErrorPayload.
            payload = new ErrorPayload(input.id(), e.getMessage());
        }

        // Success and failure are both logged with the URL as submitted, not the cleaned one.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn("%s - Request '%s' in project '%s' and model %d to load preview of remote artifact %s failed: %s".formatted(
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    input.id(),
                    input.projectId(),
                    input.modelId(),
                    input.artifactUrl(),
                    errorPayload
            ));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("%s - Request '%s' in project '%s' and model %d to load preview of remote artifact %s successful.".formatted(
                        SecurityContextHolder.getContext().getAuthentication().getName(),
                        input.id(),
                        input.projectId(),
                        input.modelId(),
                        input.artifactUrl()
                ));
            }
        }

        return payload;
    }

    /**
     * Ensures that the preview hint height and width are defined, using the configured defaults otherwise.
     *
     * @param preview the preview
     * @return the preview with its hint height and width set to the configured defaults if not initially defined
     */
    private Preview ensureHints(Preview preview) {
        // Only null hints are replaced, so a hint supplied by the remote preview is kept. The
        // preview is changed in place and the same instance is returned, which suits its use in
        // Optional.map above.
        if (preview.getHintHeight() == null) {
            preview.setHintHeight(this.oslcProps.getPreview().defaultHeight());
        }
        if (preview.getHintWidth() == null) {
            preview.setHintWidth(this.oslcProps.getPreview().defaultWidth());
        }
        return preview;
    }

}
