/*
 * Reads and writes the name, description, occurs value and property definition of a resource shape
 * property through the AbstractRdfWrapper helpers. Getters turn an absent value into null. Each
 * setter registers the prefix of the namespace it writes to before writing the value.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.net.URI;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

/**
 * Wrapper over an oslc:Property node of a resource shape.
 */
public class Property extends AbstractRdfWrapper {

	/**
	 * The type URI is NS plus the simple class name, Property, so renaming the class changes the
	 * type.
	 */
	public Property(Model rdfModel) {
		// A blank node typed oslc:Property, child of its shape in the same model.
		super(rdfModel.createResource(rdfModel.createResource(OslcCore.NS + Property.class.getSimpleName())));
	}

	public Property(Resource resource) {
		super(resource);
	}

	public String getName() {
		return getStringProperty(OslcCore.NS + "name").orElse(null);
	}

	public void setName(String name) {
		ensureNsPrefixMapping(OslcCore.PREFIX, OslcCore.NS);
		setStringProperty(OslcCore.NS + "name", name);
	}

	/**
	 * The description lives in the Dublin Core terms namespace rather than in the OSLC one.
	 */
	public String getDescription() {
		return getStringProperty("http://purl.org/dc/terms/description").orElse(null);
	}

	public void setDescription(String description) {
		// A null description is ignored and leaves any earlier value in place.
		if (description != null) {
			ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
			setStringProperty("http://purl.org/dc/terms/description", description);
		}
	}

	/**
	 * Returns a plain URI, not an Occurs constant; compare it with Occurs.getURI() to map it back.
	 */
	public URI getOccurs() {
		return getURIResourceProperty(OslcCore.NS + "occurs").orElse(null);
	}

	public void setOccurs(OslcCore.Occurs occurs) {
		ensureNsPrefixMapping(OslcCore.PREFIX, OslcCore.NS);
		// A null occurs throws here, because its URI is read before the value is stored.
		setURIResourceProperty(OslcCore.NS + "occurs", occurs.getURI());
	}

	public URI getPropertyDefinition() {
		return getURIResourceProperty(OslcCore.NS + "propertyDefinition").orElse(null);
	}

	public void setPropertyDefinition(URI propertyDefinition) {
		ensureNsPrefixMapping(OslcCore.PREFIX, OslcCore.NS);
		setURIResourceProperty(OslcCore.NS + "propertyDefinition", propertyDefinition);
	}
}
