/*
 * Builds OSLC URIs for one object inside a model, identified by its project, model and object ids.
 * getURI fills one of two path templates using a builder from the factory. canHandle accepts
 * exactly the object and kind combinations that getURI accepts, so callers can test first instead
 * of catching the exception.
 */
package fr.brarivan.perseus.server.oslc.util;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.web.util.UriBuilderFactory;

public class OslcModelObjectUriProvider implements IUriProvider {

        /**
         * Every URI is built from this factory; the constructor rejects null, so getURI never runs
         * without one.
         */
        private final UriBuilderFactory oslcUriBuilderFactory;

        public OslcModelObjectUriProvider(final UriBuilderFactory oslcUriBuilderFactory) {
                this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
        }

        @Override
        public URI getURI(Object object, UriKind kind) {
                // Any other type, null included, fails this check and ends in the
                // IllegalArgumentException below.
                if (object instanceof IModelObjectID id) {
                        switch (kind) {
                                case ABOUT:
                                        // Template values are filled in order, so project p1,
                                        // model m2 and object o3 give the path
                                        // /oslc/model/p1/m2/o3.
                                        return oslcUriBuilderFactory.builder() //
                                                        .path("/oslc/model/{projectId}/{modelId}/{objectId}")
                                                        .build(id.getProjectId(), id.getModelId(), id.getObjectId());
                                // Both preview sizes share one web page path, so the requested
                                // size does not change the result.
                                case PREVIEW_SMALL:
                                case PREVIEW_LARGE:
                                        return oslcUriBuilderFactory.builder() //
                                                        .path("/projects/{projectId}/show/{modelId}/{objectId}").build(id.getProjectId(), id.getModelId(), id.getObjectId());
                                default:
                                        throw new IllegalArgumentException();
                        }
                } else {
                        throw new IllegalArgumentException();
                }
        }

        public boolean canHandle(Object object, UriKind kind) {
                return isSupported(object) && Arrays.asList(UriKind.ABOUT, UriKind.PREVIEW_SMALL, UriKind.PREVIEW_LARGE).contains(kind);
        }

        private boolean isSupported(Object object) {
                return object instanceof IModelObjectID;
        }
}
