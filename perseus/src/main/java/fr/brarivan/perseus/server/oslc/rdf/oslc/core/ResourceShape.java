/*
 * Wraps an oslc:ResourceShape resource and exposes its title, the type URIs it describes and its
 * nested property definitions. Properties are created as new Property wrappers in the same model
 * and linked with oslc:property. They are read back by wrapping each linked resource again.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.rdf.model.Resource;

public class ResourceShape extends AbstractRdfWrapper {

	public ResourceShape(URI resourceURI) {
		super(resourceURI, OslcCore.TypesURI.RESOURCE_SHAPE);
	}

	public ResourceShape(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	public ResourceShape(Resource resource) {
		super(resource);
	}
	
	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}

	public void setTitle(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}

	public List<URI> getDescribes() {
		return  getURIResourcePropertiesView("http://open-services.net/ns/core#describes");
	}

	public void addDescribes(URI describedTypeURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		addURIResourceProperty("http://open-services.net/ns/core#describes", describedTypeURI);
	}

	public fr.brarivan.perseus.server.oslc.rdf.oslc.core.Property addProperty() {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		fr.brarivan.perseus.server.oslc.rdf.oslc.core.Property result = new fr.brarivan.perseus.server.oslc.rdf.oslc.core.Property(rdfModel);
		// The link added here, after the Property is constructed, is what makes the new property
		// reachable from getProperties. Each call adds a separate property node.
		resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#property"), result.getResource());
		return result;
	}

	public List<fr.brarivan.perseus.server.oslc.rdf.oslc.core.Property> getProperties() {
		// Every oslc:property object is wrapped without checking its type, and each wrapper is
		// built over a resource of this shape's model.
		return getResourcesView("http://open-services.net/ns/core#property").stream().map(res -> new fr.brarivan.perseus.server.oslc.rdf.oslc.core.Property(res)).toList();
	}
}
