/*
 * Builds URIs of a chosen kind for objects; canHandle lets callers such as ComposedUriProvider
 * pick a provider before calling getURI.
 */
package fr.brarivan.perseus.server.common.services.api;

import java.net.URI;

public interface IUriProvider {

	/** Supported URI kinds. */
	enum UriKind { ABOUT, DETAILS, DIAGRAM_IMAGE, ICON, PREVIEW_SMALL, PREVIEW_LARGE, RESOURCE_SHAPE, SOURCE, OSLC_QUERY, SERVICE_PROVIDER, TYPE }

	URI getURI(Object object, UriKind uriKind);

	boolean canHandle(Object object, UriKind uriKind);

}
