/*
 * Builds project-level URIs, where the project is given simply as its id string. getURI picks one
 * of three path templates by kind: the OSLC query endpoint, the service provider or the web edit
 * page. canHandle lists the same three kinds and requires a String, so it agrees with getURI on
 * what is accepted.
 */
package fr.brarivan.perseus.server.oslc.util;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.web.util.UriBuilderFactory;

public class OslcProjectUriProvider implements IUriProvider {

        private final UriBuilderFactory oslcUriBuilderFactory;

        public OslcProjectUriProvider(final UriBuilderFactory oslcUriBuilderFactory) {
                this.oslcUriBuilderFactory = Objects.requireNonNull(oslcUriBuilderFactory);
        }

        @Override
        public URI getURI(Object object, UriKind kind) {
                // The whole string is taken as the project id.
                if (object instanceof String projectId) {
                        switch (kind) {
                        case OSLC_QUERY:
                                // Project id p1 gives /oslc/model/p1/q, the query path under the
                                // model area.
                                return oslcUriBuilderFactory.builder() //
                                                .path("/oslc/model/{projectId}/q") //
                                                .build(projectId);
                        case SERVICE_PROVIDER:
                                return oslcUriBuilderFactory.builder() //
                                                .path("/oslc/serviceProviders/{projectId}") //
                                                .build(projectId);
                        case DETAILS:
                                return oslcUriBuilderFactory.builder() //
                                                .path("/projects/{projectId}/edit") //
                                                .build(projectId);
                        default:
                                // Breaking out here lets the single throw below reject unsupported
                                // kinds as well as non-String objects.
                                break;
                        }
                }
                throw new IllegalArgumentException();
        }

        public boolean canHandle(Object object, UriKind kind) {
                return isSupported(object) && Arrays.asList(UriKind.OSLC_QUERY, UriKind.SERVICE_PROVIDER, UriKind.DETAILS).contains(kind);
        }

        private boolean isSupported(Object object) {
                return object instanceof String;
        }
}
