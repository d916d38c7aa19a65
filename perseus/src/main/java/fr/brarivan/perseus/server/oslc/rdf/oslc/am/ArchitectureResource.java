/*
 * Wraps one RDF resource as an OSLC Architecture Management resource, with typed getters and
 * setters for Dublin Core, OSLC core and Perseus properties. Each accessor maps a fixed property
 * IRI onto the generic property helpers inherited from AbstractRdfWrapper, and the getters turn an
 * absent value into null. Properties in the perseus/mm# namespace are addressed by a local name
 * the caller supplies. The static getTypeURI lets RdfWrapperResourceConverter find the resource of
 * this type when it reads a request body.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.am;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Resource;

public class ArchitectureResource extends AbstractRdfWrapper {

	public ArchitectureResource(URI resourceURI) {
		// Passes OslcAM.TypesURI.RESOURCE, which is the same IRI that getTypeURI returns.
		super(resourceURI, OslcAM.TypesURI.RESOURCE);
	}

	public ArchitectureResource(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	/**
	 * RdfWrapperResourceConverter looks up this exact constructor by reflection when it reads a
	 * body.
	 */
	public ArchitectureResource(Resource resource) {
		super(resource);
	}

	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}

	public void setTitle(String title) {
		// Each method that touches a dcterms property calls this first with the same prefix and
		// namespace; the oslc and perseus accessors do not.
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}

	public String getOslcLabel() {
		return getStringProperty("http://open-services.net/ns/core#label").orElse(null);
	}

	public void setOslcLabel(String label) {
		setStringProperty("http://open-services.net/ns/core#label", label);
	}

	public void addDetails(String uri) {
		addResource("http://open-services.net/ns/core#details", uri);
	}

	public List<String> getDetails() {
		// Resource::getURI gives null for a blank node, so such values appear as null entries. The
		// list comes from Stream.toList and cannot be modified.
		return getResourcesView("http://open-services.net/ns/core#details").stream().map(Resource::getURI).toList();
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

	public XSDDateTime getModified() {
		// Only a literal whose Java value is an XSDDateTime is returned; a plain string literal in
		// dcterms:modified gives null, just as an absent one does.
		return getLiteralProperty("http://purl.org/dc/terms/modified")
				.filter(lit -> lit.getValue() instanceof XSDDateTime).map(lit -> (XSDDateTime) lit.getValue())
				.orElse(null);
	}

	public void setModified(XSDDateTime dateTime) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setLiteralProperty("http://purl.org/dc/terms/modified", dateTime);
	}

	public URI getSource() {
		return getURIResourceProperty("http://open-services.net/ns/core#source").orElse(null);
	}

	public void setSource(URI sourceURI) {
		setURIResourceProperty("http://open-services.net/ns/core#source", sourceURI);
	}

	public URI getServiceProvider() {
		return getURIResourceProperty("http://open-services.net/ns/core#serviceProvider").orElse(null);
	}

	public void setServiceProvider(URI spURI) {
		setURIResourceProperty("http://open-services.net/ns/core#serviceProvider", spURI);
	}

	public URI getInstanceShape() {
		return getURIResourceProperty("http://open-services.net/ns/core#instanceShape").orElse(null);
	}

	public void setInstanceShape(URI sourceURI) {
		setURIResourceProperty("http://open-services.net/ns/core#instanceShape", sourceURI);
	}

	public void addDctermsType(String uri) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		addStringProperty("http://purl.org/dc/terms/type", uri);
	}

	public List<String> getDctermsTypes() {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		return getStringPropertyListView("http://purl.org/dc/terms/type");
	}

	public URI getPersMetaclass() {
		return getURIResourceProperty("http://www.brarivan.fr/perseus#metaclass").orElse(null);
	}

	public void setPersMetaclass(URI mcURI) {
		setURIResourceProperty("http://www.brarivan.fr/perseus#metaclass", mcURI);
	}

	public URI getPersParent() {
		return getURIResourceProperty("http://www.brarivan.fr/perseus#parent").orElse(null);
	}

	public void setPersParent(URI parentURI) {
		setURIResourceProperty("http://www.brarivan.fr/perseus#parent", parentURI);
	}

	public Long getPersModelId() {
		try {
			// A ClassCastException thrown while converting the literal is mapped to null, the same
			// result as an absent property.
			return getLiteralProperty("http://www.brarivan.fr/perseus#modelId").map(this::safeLong).orElse(null);
		} catch (ClassCastException e) {
			return null;
		}
	}

	public void setPersModelId(long modelId) {
		setLiteralProperty("http://www.brarivan.fr/perseus#modelId", modelId);
	}

	public Object getPersMmLiteral(String propName) {
		return getLiteralProperty("http://www.brarivan.fr/perseus/mm#" + propName);
	}

	public List<Literal> getPersMmLiteralMany(String propName) {
		return getLiteralPropertyMany("http://www.brarivan.fr/perseus/mm#" + propName);
	}

	public void addPersMmLiteral(String propName, Object value) {
		addLiteralProperty("http://www.brarivan.fr/perseus/mm#" + propName, value);
	}

	public void setPersMmLiteral(String propName, Object value) {
		setLiteralProperty("http://www.brarivan.fr/perseus/mm#" + propName, value);
	}

	public void addPersMmResource(String propName, URI uri) {
		addURIResourceProperty("http://www.brarivan.fr/perseus/mm#" + propName, uri);
	}

	public void setPersMmResource(String propName, URI uri) {
		setURIResourceProperty("http://www.brarivan.fr/perseus/mm#" + propName, uri);
	}

	public static String getTypeURI() {
		// RdfWrapperResourceConverter invokes this reflectively to find the resource of this type;
		// the value equals OslcAM.Types.RESOURCE.
		return "http://open-services.net/ns/am#Resource";
	}

}
