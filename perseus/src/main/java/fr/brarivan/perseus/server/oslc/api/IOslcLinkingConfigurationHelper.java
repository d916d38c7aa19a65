/*
 * Read-only queries over one OSLC linking configuration: linkings for a container metaclass, link
 * type lookup by predicate URI, and resolution between namespace prefixes and URIs.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinking;

import java.net.URI;
import java.util.List;
import java.util.Optional;

public interface IOslcLinkingConfigurationHelper {

	List<OslcLinking> getOslcLinkings(MetaclassQName containerQName);

	Optional<OslcLinkType> findLinkType(URI predicateURI);

	Optional<String> findNsURIForPrefix(String ns);

	String getPrefixedName(URI linkTypeURI) throws IllegalArgumentException;

}
