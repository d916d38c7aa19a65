/*
 * Wraps an oslc:ServiceProviderCatalog and manages its links to service providers, nested
 * catalogs, domains and OAuth configurations. Service providers are added as named URI resources,
 * unlike the blank nodes used for services and capabilities. This lets a provider be described at
 * its own address and referenced here. Each getter follows one oslc predicate from the catalog and
 * wraps or converts what it finds there.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;

public class ServiceProviderCatalog extends AbstractRdfWrapper {

	public ServiceProviderCatalog(URI resourceURI) {
		super(resourceURI, OslcCore.TypesURI.SERVICE_PROVIDER_CATALOG);
	}

	public ServiceProviderCatalog(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	public ServiceProviderCatalog(Resource resource) {
		super(resource);
	}

	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}

	public void setTitle(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}

	public String getDescription() {
		return getStringProperty("http://purl.org/dc/terms/description").orElse(null);
	}

	public void setDescription(String desc) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/description", desc);
	}


	public OAuthConfiguration addOAuthConfiguration() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		OAuthConfiguration result = new OAuthConfiguration(this.rdfModel);
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#oauthConfiguration"), result.getResource());
		return result;
	}

	public List<OAuthConfiguration> getOAuthConfigurations() {
		return getResourcesView("http://open-services.net/ns/core#oauthConfiguration").stream().map(res -> new OAuthConfiguration(res)).toList();
	}

	public void addDomain(String domainURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		// domainURI is stored as a resource, not a literal. That is why getDomains keeps only URI
		// resources.
		resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#domain"), rdfModel.createResource(domainURI));
	}

	public List<String> getDomains() {
		// Blank-node objects are dropped, so the list can be shorter than the number of
		// oslc:domain statements.
		return getResourcesView("http://open-services.net/ns/core#domain").stream().filter(RDFNode::isURIResource).map(Resource::getURI).toList();
	}


	public ServiceProvider addServiceProvider(String uri) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		// createResource(uri, type) adds an rdf:type ServiceProvider statement. If uri already
		// names a resource in the model, the same node is reused, so adding a provider twice
		// yields one link.
		Resource svcRes = rdfModel.createResource(uri, rdfModel.createResource("http://open-services.net/ns/core#ServiceProvider"));
		resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#serviceProvider"), svcRes);
		return new ServiceProvider(svcRes);
	}

	public List<ServiceProvider> getServiceProviders() {
		return getResourcesView("http://open-services.net/ns/core#serviceProvider").stream().map(res -> new ServiceProvider(res)).toList();
	}


	public List<ServiceProviderCatalog> getServiceProviderCatalogs() {
		// Reads nested catalogs linked by oslc:serviceProviderCatalog and wraps each one as a
		// catalog over this same model.
		return getResourcesView("http://open-services.net/ns/core#serviceProviderCatalog").stream().map(res -> new ServiceProviderCatalog(res)).toList();
	}

	public static String getTypeURI() {
		return "http://open-services.net/ns/core#" + ServiceProviderCatalog.class.getSimpleName();
	}

}
