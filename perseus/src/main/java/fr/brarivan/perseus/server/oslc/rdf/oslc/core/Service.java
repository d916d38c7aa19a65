/*
 * Wraps an oslc:Service node and builds its nested capabilities in the same Jena model. Each add
 * method creates a child wrapper on a new blank node, links it from the service with the matching
 * oslc predicate, and returns it for the caller to fill in. The matching get method follows that
 * predicate and wraps every object again. Selection dialogs, creation dialogs and creation
 * factories all come back as Dialog wrappers, told apart only by the predicate that links them.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.net.URI;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;

public class Service extends AbstractRdfWrapper {
	
	/**
	 * Creates an anonymous resource typed oslc:Service in the given model.
	 * ServiceProvider.addService uses this form to nest services.
	 */
	public Service(Model rdfModel) {
		super(rdfModel.createResource(rdfModel.createResource("http://open-services.net/ns/core#Service")));
	}

	public Service(URI resourceURI) {
		super(resourceURI, OslcCore.TypesURI.SERVICE);
	}

	public Service(Resource resource) {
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

	public URI getDomain() {
		// Unlike the other getters, this one never returns null. When no oslc:domain is present,
		// it falls back to the OSLC core namespace URI.
		return getURIResourceProperty("http://open-services.net/ns/core#domain").orElse(URI.create("http://open-services.net/ns/core#"));
	}

	public void setDomain(URI domainURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setURIResourceProperty("http://open-services.net/ns/core#domain", domainURI);
	}

	public QueryCapability addQueryCapability() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		// Passing this.rdfModel keeps the capability in the service's graph. Every call adds a new
		// capability rather than reusing an existing one.
		QueryCapability result = new QueryCapability(this.rdfModel);
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#queryCapability"), result.getResource());
		return result;
	}

	public List<QueryCapability> getQueryCapabilities() {
		return getResourcesView("http://open-services.net/ns/core#queryCapability").stream().map(res -> new QueryCapability(res)).toList();
	}

	public Dialog addSelectionDialog() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		Dialog result = new Dialog(this.rdfModel);
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#selectionDialog"), result.getResource());
		return result;
	}

	public List<Dialog> getSelectionDialogs() {
		return getResourcesView("http://open-services.net/ns/core#selectionDialog").stream().map(res -> new Dialog(res)).toList();
	}

	public Dialog addCreationDialog() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		Dialog result = new Dialog(this.rdfModel);
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#creationDialog"), result.getResource());
		return result;
	}

	public List<Dialog> getCreationDialogs() {
		return getResourcesView("http://open-services.net/ns/core#creationDialog").stream().map(res -> new Dialog(res)).toList();
	}

	/**
	 * Creation factories are wrapped as Dialog and created through the Dialog constructor, then
	 * retyped as oslc:CreationFactory.
	 */
	public Dialog addCreationFactory() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		Dialog result = new Dialog(this.rdfModel);
		// removeAll clears every rdf:type set by the Dialog constructor before the CreationFactory
		// type is added, so the node ends up with that single type.
		result.getResource().removeAll(RDF.type).addProperty(RDF.type, rdfModel.createResource("http://open-services.net/ns/core#CreationFactory"));
		this.resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#creationFactory"), result.getResource());
		return result;
	}

	public List<Dialog> getCreationFactories() {
		// Creation factories are selected by the oslc:creationFactory predicate, not by their
		// rdf:type, and are returned as Dialog wrappers.
		return getResourcesView("http://open-services.net/ns/core#creationFactory").stream().map(res -> new Dialog(res)).toList();
	}

	public static String getTypeURI() {
		return "http://open-services.net/ns/core#" + Service.class.getSimpleName();
	}

}
