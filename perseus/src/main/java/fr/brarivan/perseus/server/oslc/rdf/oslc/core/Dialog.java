/*
 * Describes an OSLC core dialog as a typed blank node inside a caller-supplied Jena model: a
 * title, a label, a dialog URI, width and height hints, and lists of resource types and usages.
 * Single-valued fields are written through set helpers and read back as null when absent. Resource
 * types and usages accumulate through add calls and are read as lists of URIs.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.net.URI;
import java.util.List;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

public class Dialog extends AbstractRdfWrapper {

    public Dialog(Model rdfModel) {
        super(
                rdfModel.createResource(rdfModel.createResource("http://open-services.net/ns/core#" + Dialog.class.getSimpleName())));
    }

    /**
     * Wraps an existing node. It is protected, so only this package and subclasses can call it.
     */
    protected Dialog(Resource resource) {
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

    public URI getDialog() {
        return getURIResourceProperty("http://open-services.net/ns/core#dialog").orElse(null);
    }

    public void setDialog(URI dialogURI) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        setURIResourceProperty("http://open-services.net/ns/core#dialog", dialogURI);
    }

    public String getHintWidth() {
        return getStringProperty("http://open-services.net/ns/core#hintWidth").orElse(null);
    }

    /**
     * The width hint is kept as a plain string, and no unit or numeric check is done here.
     */
    public void setHintWidth(String value) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        setStringProperty("http://open-services.net/ns/core#hintWidth", value);
    }

    public String getHintHeight() {
        return getStringProperty("http://open-services.net/ns/core#hintHeight").orElse(null);
    }

    public void setHintHeight(String value) {
        setStringProperty("http://open-services.net/ns/core#hintHeight", value);
    }

    /**
     * Adds rather than replaces, so each call contributes one more resourceType value.
     */
    public void addResourceType(URI resourceTypeURI) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        addURIResourceProperty("http://open-services.net/ns/core#resourceType", resourceTypeURI);
    }

    public List<URI> getResourceTypes() {
        return getURIResourcePropertiesView("http://open-services.net/ns/core#resourceType");
    }

    public void addUsage(URI usageURI) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        addURIResourceProperty("http://open-services.net/ns/core#usage", usageURI);
    }

    public List<URI> getUsages() {
        return getURIResourcePropertiesView("http://open-services.net/ns/core#usage");
    }

    public static String getTypeURI() {
        return "http://open-services.net/ns/core#" + Dialog.class.getSimpleName();
    }

}
