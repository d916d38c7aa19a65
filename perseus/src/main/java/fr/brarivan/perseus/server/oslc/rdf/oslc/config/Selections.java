/*
 * Wraps an RDF resource of type oslc_config:Selections and reads or extends its multi-valued
 * selects property, whose values are URIs of selected versionable resources.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.rdf.model.Resource;

public class Selections extends AbstractRdfWrapper {

    public Selections(URI resourceURI) {
        // Creates a fresh resource and hands the superclass its type as a URI.
        super(resourceURI, OslcConfig.TypesURI.SELECTIONS);
    }

    public Selections(URI resourceURI, InputStream input) {
        super(resourceURI, input);
    }

    public Selections(Resource resource) {
        super(resource);
    }

    /**
     * Adds another selects value and keeps the earlier ones, so each call grows the list.
     */
    public void addSelects(URI versionableURI) {
        addURIResourceProperty(OslcConfig.Props.SELECTS, versionableURI);
    }

    public List<URI> getSelects() {
        return getURIResourcePropertiesView(OslcConfig.Props.SELECTS);
    }

    public static String getTypeURI() {
        return OslcConfig.Types.SELECTIONS;
    }

}
