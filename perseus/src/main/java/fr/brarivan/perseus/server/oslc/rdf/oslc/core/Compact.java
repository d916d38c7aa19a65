/*
 * Wraps an OSLC core Compact resource: a title, an icon, and optional small and large Preview
 * nodes created in the same Jena model. Each setter first registers the namespace prefix it needs,
 * then writes the property. Title and icon getters return null when absent, while preview getters
 * return an empty Optional.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

import org.apache.jena.rdf.model.Resource;

public class Compact extends AbstractRdfWrapper {

    public Compact(URI resourceURI) {
        super(resourceURI, URI.create("http://open-services.net/ns/core#" + Compact.class.getSimpleName()));
    }

    public Compact(URI resourceURI, InputStream input) {
        super(resourceURI, input);
    }

    public Compact(Resource resource) {
        super(resource);
    }

    public URI getIcon() {
        return getURIResourceProperty("http://open-services.net/ns/core#icon").orElse(null);
    }

    public void setIcon(URI iconURI) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        setURIResourceProperty("http://open-services.net/ns/core#icon", iconURI);
    }

    public String getTitle() {
        return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
    }

    public void setTitle(String title) {
        ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
        setStringProperty("http://purl.org/dc/terms/title", title);
    }

    public Preview addSmallPreview() {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        // The Preview is built inside this wrapper's model and linked from this resource, and the
        // caller fills it through the returned object. Calling twice adds a second link.
        Preview result = new Preview(rdfModel);
        resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#smallPreview"),
                result.getResource());
        return result;
    }

    public Preview addLargePreview() {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        Preview result = new Preview(rdfModel);
        resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/core#largePreview"),
                result.getResource());
        return result;
    }

    public static String getTypeURI() {
        return "http://open-services.net/ns/core#" + Compact.class.getSimpleName();
    }

    public Optional<Preview> getSmallPreview() {
        // findAny gives no ordering guarantee, so when there are several smallPreview links any
        // one of them may come back.
        return getResourcesView("http://open-services.net/ns/core#smallPreview").stream().findAny()
                .map(res -> new Preview(res));
    }

    public Optional<Preview> getLargePreview() {
        return getResourcesView("http://open-services.net/ns/core#largePreview").stream().findAny()
                .map(res -> new Preview(res));
    }

}
