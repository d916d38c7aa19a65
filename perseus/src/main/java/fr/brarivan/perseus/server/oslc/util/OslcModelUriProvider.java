/*
 * Builds OSLC and web URIs for a whole model, from either a model object or a model identifier.
 * getURI first reduces its input to a single IModelID, then fills the path template chosen by the
 * URI kind. canHandle accepts the same inputs and kinds, so a true result means getURI will not
 * reject that pair.
 */
package fr.brarivan.perseus.server.oslc.util;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.services.api.model.BasicModelID;
import fr.brarivan.perseus.server.services.api.model.IModelID;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.web.util.UriBuilderFactory;

public class OslcModelUriProvider implements IUriProvider {

        private final UriBuilderFactory oslcUriBuilderFactory;

        public OslcModelUriProvider(final UriBuilderFactory oslcUriBuilderFactory) {
                this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
        }

        @Override
        public URI getURI(Object object, UriKind kind) {
                // Both accepted input types are turned into this id, so the template code below is
                // written only once.
                final IModelID modelId;
                if (object instanceof IModel model) {
                        // For a model object, its uid is used as the model id segment of the URI.
                        modelId = new BasicModelID(model.getProjectId(), model.getUid());
                } else if (object instanceof IModelID id) {
                        modelId = id;
                } else {
                        throw new IllegalArgumentException();
                }

                // A null kind gets past the input check and then fails here with a
                // NullPointerException from the switch, not with an IllegalArgumentException.
                switch (kind) {
                        case ABOUT:
                                // With project p1 and model m2, the path becomes
                                // /oslc/model/p1/m2.
                                return oslcUriBuilderFactory.builder() //
                                                .path("/oslc/model/{projectId}/{modelId}") //
                                                .build(modelId.getProjectId(), modelId.getModelId());
                        case PREVIEW_SMALL:
                        // Both preview sizes map to the same web page for the model.
                        case PREVIEW_LARGE:
                                return oslcUriBuilderFactory.builder() //
                                                .path("/projects/{projectId}/show/{modelId}") //
                                                .build(modelId.getProjectId(), modelId.getModelId());
                        default:
                                throw new IllegalArgumentException();
                }
        }

        public boolean canHandle(Object object, UriKind kind) {
                return isSupported(object) && Arrays.asList(UriKind.ABOUT, UriKind.PREVIEW_SMALL, UriKind.PREVIEW_LARGE).contains(kind);
        }

        private boolean isSupported(Object object) {
                return object instanceof IModel || object instanceof IModelID;
        }
}
