/*
 * Reads and writes the document URI and the width and height hints of a Preview node through the
 * AbstractRdfWrapper property helpers. Each property is keyed by NS plus its local name. Each
 * setter first calls ensureNsPrefixMapping with the oslc prefix and NS, then writes the value. The
 * getters return null when the property is absent.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.net.URI;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

/**
 * Wrapper over an oslc:Preview node: the document to show and its size hints.
 */
public class Preview extends AbstractRdfWrapper {

    /**
     * The type URI is NS plus the simple class name, so renaming this class changes the type
     * written to the model.
     */
    public Preview(Model rdfModel) {
        // A blank node typed oslc:Preview, like Dialog.
        super(rdfModel.createResource(rdfModel.createResource(OslcCore.NS + Preview.class.getSimpleName())));
    }

    /**
     * Wraps an existing node as it is and adds no type.
     */
    public Preview(Resource resource) {
        super(resource);
    }

    public URI getDocument() {
        return getURIResourceProperty(OslcCore.NS + "document").orElse(null);
    }

    public void setDocument(URI documentURI) {
        ensureNsPrefixMapping(OslcCore.PREFIX, OslcCore.NS);
        setURIResourceProperty(OslcCore.NS + "document", documentURI);
    }

    /**
     * Hints are kept as plain strings, and no unit or number format is checked here.
     */
    public String getHintWidth() {
        return getStringProperty(OslcCore.NS + "hintWidth").orElse(null);
    }

    public void setHintWidth(String value) {
        ensureNsPrefixMapping(OslcCore.PREFIX, OslcCore.NS);
        setStringProperty(OslcCore.NS + "hintWidth", value);
    }

    public String getHintHeight() {
        return getStringProperty(OslcCore.NS + "hintHeight").orElse(null);
    }

    public void setHintHeight(String value) {
        ensureNsPrefixMapping(OslcCore.PREFIX, OslcCore.NS);
        setStringProperty(OslcCore.NS + "hintHeight", value);
    }
}
