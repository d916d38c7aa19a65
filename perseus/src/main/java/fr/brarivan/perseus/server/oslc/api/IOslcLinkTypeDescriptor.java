/*
 * Describes an OSLC link type by its URI and the URI of its reverse link.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.net.URI;

public interface IOslcLinkTypeDescriptor {

	URI getUri();

	URI getReverseURI();

}
