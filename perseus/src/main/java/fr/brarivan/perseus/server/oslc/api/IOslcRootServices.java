/*
 * Gives access to an OSLC root services document: its about URI, its catalog descriptors, an OAuth
 * service provider lookup, and the value of a property on a resource, which is empty when absent.
 * Instances come from a Provider given the document URL, which may throw IOException.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oauth.api.IOAuthServiceProviderLookup;
import fr.brarivan.perseus.server.oslc.discovery.ServiceProviderCatalogDescriptor;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Optional;

public interface IOslcRootServices {

	public interface Provider {
		public IOslcRootServices getRootServices(URL rootServicesUrl) throws IOException;
	}

	/**
	 * The provider as the newer classes name it; an implementation serves both names.
	 */
	public interface IProvider extends Provider {
	}

	public String getAbout();

	public Collection<ServiceProviderCatalogDescriptor> getCatalogDescriptors();

	public IOAuthServiceProviderLookup getOAuthServiceProviderLookup();

	public Optional<String> getResourceProperty(String resourceURI, String rdfPropertyURI);
}
