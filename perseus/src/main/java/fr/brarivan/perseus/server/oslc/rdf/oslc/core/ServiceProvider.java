/*
 * Wraps an oslc:ServiceProvider resource together with its Dublin Core fields, details links,
 * OAuth configuration and nested services. Services and OAuth configurations are created in this
 * provider's model and linked by predicate, so the whole provider serializes as one graph.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.jena.rdf.model.Resource;

public class ServiceProvider extends AbstractRdfWrapper {

	public ServiceProvider(URI resourceURI) {
		super(resourceURI, OslcCore.TypesURI.SERVICE_PROVIDER);
	}

	public ServiceProvider(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	public ServiceProvider(Resource resource) {
		super(resource);
	}

	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}

	public void setTitle(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}

	public void addDetails(URI uri) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		addURIResourceProperty("http://open-services.net/ns/core#details", uri);
	}

	public List<URI> getDetails() {
		// Collects every oslc:details object as a URI. addDetails can be called repeatedly to add
		// more of them.
		return getURIResourcePropertiesView("http://open-services.net/ns/core#details");
	}

	public String getDescription() {
		return getStringProperty("http://purl.org/dc/terms/description").orElse(null);
	}

	public void setDescription(String desc) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/description", desc);
	}

	public String getIdentifier() {
		return getStringProperty("http://purl.org/dc/terms/identifier").orElse(null);
	}

	public void setIdentifier(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/identifier", title);
	}


	public Optional<Resource> getOAuthConfiguration() {
		// Returns the Resource found through oslc:oauthConfiguration, not an OAuthConfiguration
		// wrapper like the one addOAuthConfiguration returns.
		return findResource("http://open-services.net/ns/core#oauthConfiguration");
	}

	public OAuthConfiguration addOAuthConfiguration() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		// Repeated calls add further configuration nodes, while getOAuthConfiguration returns at
		// most one Resource.
		OAuthConfiguration result = new OAuthConfiguration(this.rdfModel);
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#oauthConfiguration"), result.getResource());
		return result;
	}

	public Service addService() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		// The service is a blank node in this model. Fill it in through the returned wrapper;
		// getServices later wraps the same node again.
		Service result = new Service(this.rdfModel);
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#service"), result.getResource());
		return result;
	}

	public List<Service> getServices() {
		return getResourcesView("http://open-services.net/ns/core#service").stream().map(res -> new Service(res)).toList();
	}

	public static String getTypeURI() {
		return "http://open-services.net/ns/core#" + ServiceProvider.class.getSimpleName();
	}

}
