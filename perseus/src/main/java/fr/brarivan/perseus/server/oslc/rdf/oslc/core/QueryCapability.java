/*
 * Wraps a Jena resource typed oslc:QueryCapability and reads and writes its OSLC properties in the
 * wrapped model. Title, label, query base and resource shape are single-valued and go through the
 * inherited property helpers. Resource types and usages can hold many values and are added as
 * plain statements. Each setter or adder first registers the namespace prefix it writes under, so
 * serialized output can use dcterms: or oslc: names.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.net.URI;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;

public class QueryCapability extends AbstractRdfWrapper {
	
	/**
	 * Builds a blank node typed oslc:QueryCapability inside the given model. The inner call makes
	 * the class resource, and Jena's createResource(Resource) then creates an anonymous resource
	 * with that rdf:type. Service.addQueryCapability uses this constructor to put the child in the
	 * parent's graph.
	 */
	public QueryCapability(Model rdfModel) {
		super(rdfModel.createResource(rdfModel.createResource("http://open-services.net/ns/core#QueryCapability")));
	}

	protected QueryCapability(Resource resource) {
		super(resource);
	}

	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}

	public void setTitle(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}

	public String getLabel() {
		return getStringProperty("http://open-services.net/ns/core#label").orElse(null);
	}

	public void setLabel(String title) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setStringProperty("http://open-services.net/ns/core#label", title);
	}

	public URI getQueryBase() {
		return getURIResourceProperty("http://open-services.net/ns/core#queryBase").orElse(null);
	}

	public void setQueryBase(URI queryBaseURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setURIResourceProperty("http://open-services.net/ns/core#queryBase", queryBaseURI);
	}

	public URI getResourceShape() {
		return getURIResourceProperty("http://open-services.net/ns/core#resourceShape").orElse(null);
	}

	public void setResourceShape(URI rsURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setURIResourceProperty("http://open-services.net/ns/core#resourceShape", rsURI);
	}

	public void addResourceType(URI resourceTypeURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		// An RDF model holds a set of statements, so adding the same type twice leaves one
		// statement. A null argument fails on toString before anything is added.
		resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#resourceType"), rdfModel.createResource(resourceTypeURI.toString()));
	}

	public List<URI> getResourceTypes() {
		// Objects that are not URI resources are skipped. A URI string that java.net.URI cannot
		// parse makes URI.create throw IllegalArgumentException. The returned list is unmodifiable
		// and is rebuilt on every call.
		return getResourcesView("http://open-services.net/ns/core#resourceType").stream().filter(RDFNode::isURIResource).map(Resource::getURI).map(URI::create).toList();
	}

	public void addUsage(String usageURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#usage"), rdfModel.createResource(usageURI));
	}

	public List<String> getUsages() {
		return getResourcesView("http://open-services.net/ns/core#usage").stream().filter(RDFNode::isURIResource).map(Resource::getURI).toList();
	}

	public static String getTypeURI() {
		// The URI is built from the simple class name, so it matches the type used by the public
		// constructor only while the class keeps its name.
		return "http://open-services.net/ns/core#" + QueryCapability.class.getSimpleName();
	}

}
