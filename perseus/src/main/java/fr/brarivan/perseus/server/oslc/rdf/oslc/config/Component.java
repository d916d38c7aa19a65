/*
 * Wraps an RDF resource typed as an OSLC configuration Component, reading and writing its
 * properties through the helpers inherited from AbstractRdfWrapper. A getter returns null when its
 * property is absent, and getArchived returns false instead. Before writing a term from the core
 * or dcterms vocabulary, most setters pass the matching prefix and namespace to
 * ensureNsPrefixMapping. The three constructors each call ensureNsPrefixMapping for "oslc_config":
 * one builds a new resource from a URI, one reads an input stream, and one wraps an existing Jena
 * Resource.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Resource;

/**
 * From
 * http://open-services.net/ns/config#Component
 * 
 * Specifies a component abstraction that is a container of
 * Configurations
 *
 */
public class Component extends AbstractRdfWrapper {

	/**
	 * Passes the Component type URI to the superclass, then links the resource to its
	 * configurations container, so a new Component starts with both its type and that link.
	 */
	public Component(URI resourceURI, URI configurationsURI) {
		super(resourceURI, OslcConfig.TypesURI.COMPONENT);
		ensureNsPrefixMapping("oslc_config", "http://open-services.net/ns/config#");
		setURIResourceProperty("http://open-services.net/ns/config#configurations", configurationsURI);
	}

	
	/**
	 * Unlike the URI-only constructor, this one and the Resource constructor pass no type and set
	 * no configurations link; they only add the "oslc_config" prefix mapping.
	 */
	public Component(URI resourceURI, InputStream input) {
		super(resourceURI, input);
		ensureNsPrefixMapping("oslc_config", "http://open-services.net/ns/config#");
	}
	
	public Component(Resource resource) {
		super(resource);
		ensureNsPrefixMapping("oslc_config", "http://open-services.net/ns/config#");
	}


	/*
	 * configurations (config:Collection)
	 * 
	 * The configurations property identifies the container that holds the configurations of this component.
	 */
	public URI getConfigurations() {
		// The Optional is empty when no configurations link exists, and orElse turns that into
		// null.
		return getURIResourceProperty("http://open-services.net/ns/config#configurations").orElse(null);
	}

	/**
	 * @return
	 * 	true if the resource is archived, false if not or if the property is absent.
	 */
	public boolean getArchived() {
		// An absent archived literal leaves the Optional empty, so orElse yields false; a present
		// literal is converted by safeBoolean.
		return getLiteralProperty("http://open-services.net/ns/core#archived").map(this::safeBoolean).orElse(Boolean.FALSE);
	}
	
	public void setArchived(boolean value) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setLiteralProperty("http://open-services.net/ns/core#archived", value);
	}
	
	/**
	 * @return
	 * 	the date the resource was created
	 */
	public XSDDateTime getCreated() {
		// The instanceof filter turns a literal whose value is not an XSDDateTime, such as a plain
		// string, into an empty Optional and so into null, rather than a ClassCastException at the
		// cast.
		return getLiteralProperty("http://purl.org/dc/terms/created")
				.filter(lit -> lit.getValue() instanceof XSDDateTime)
				.map(lit -> (XSDDateTime)lit.getValue())
				.orElse(null);
	}
	
	public void setCreated(XSDDateTime dateTime) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setLiteralProperty("http://purl.org/dc/terms/created", dateTime);
	}
	
	/**
	 * @return
	 * 	the description of the resource, may be truncated
	 */
	public String getDescription() {
		return getStringProperty("http://purl.org/dc/terms/description").orElse(null);
	}
	
	public void setDescription(String desc) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/description", desc);
	}
	
	/**
	 * @return
	 * 	the date the resource was last modified
	 */
	public XSDDateTime getModified() {
		return getLiteralProperty("http://purl.org/dc/terms/modified")
				.filter(lit -> lit.getValue() instanceof XSDDateTime)
				.map(lit -> (XSDDateTime)lit.getValue())
				.orElse(null);
	}
	
	public void setModified(XSDDateTime dateTime) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setLiteralProperty("http://purl.org/dc/terms/modified", dateTime);
	}
	
	/**
	 * @return
	 * 	the identifier of the resource
	 */
	public String getIdentifier() {
		return getStringProperty("http://purl.org/dc/terms/identifier").orElse(null);
	}
	
	public void setIdentifier(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/identifier", title);
	}
	
	public URI getInstanceShape() {
		return getURIResourceProperty("http://open-services.net/ns/core#instanceShape").orElse(null);
	}
	
	public void setInstanceShape(URI rsURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setURIResourceProperty("http://open-services.net/ns/core#instanceShape", rsURI);
	}
	
	/**
	 * setServiceProvider, addServiceProvider, getServiceProviders and this getter all use the same
	 * core serviceProvider property IRI, so values written by either writer can be read through
	 * either reader.
	 */
	public URI getServiceProvider() {
		return getURIResourceProperty("http://open-services.net/ns/core#serviceProvider").orElse(null);
	}
	
	public void setServiceProvider(URI spURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setURIResourceProperty("http://open-services.net/ns/core#serviceProvider", spURI);
	}
	
	public String getShortId() {
		return getStringProperty("http://open-services.net/ns/core#shortId").orElse(null);
	}
	
	public void setShortId(String title) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setStringProperty("http://open-services.net/ns/core#shortId", title);
	}
	
	public String getShortTitle() {
		return getStringProperty("http://open-services.net/ns/core#shortTitle").orElse(null);
	}
	
	public void setShortTitle(String title) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setStringProperty("http://open-services.net/ns/core#shortTitle", title);
	}
	
	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}
	
	public void setTitle(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}
	
	/**
	 * Unlike setTitle, this calls no ensureNsPrefixMapping before adding the dcterms subject
	 * literal.
	 */
	public void addSubject(String subject) {
		addLiteralProperty("http://purl.org/dc/terms/subject", subject);
	}
	
	public List<String> getSubjects() {
		return getStringPropertyListView("http://purl.org/dc/terms/subject");
	}
	
	public void addServiceProvider(URI uri) {
		addURIResourceProperty("http://open-services.net/ns/core#serviceProvider", uri);
	}
	
	public List<URI> getServiceProviders() {
		return getURIResourcePropertiesView("http://open-services.net/ns/core#serviceProvider");
	}
	
	/**
	 * Returns the Component class IRI as a String.
	 */
	public static String getTypeURI() {
		return "http://open-services.net/ns/config#Component";
	}
	
}
