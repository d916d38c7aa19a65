/*
 * Resolves an OSLC service provider catalog or a single service provider from a URL through a
 * given RDF REST client; either lookup may fail with LookupException or signal that authentication
 * is needed through AuthenticationRequired.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oslc.discovery.ServiceProviderCatalogDescriptor;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;

public interface IOslcLookup {

    ServiceProviderCatalogDescriptor lookupCatalog(IRdfRestClient client, String url)
            throws LookupException, AuthenticationRequired;

    ServiceProvider lookupServiceProvider(IRdfRestClient reader, String url)
            throws LookupException, AuthenticationRequired;
}
