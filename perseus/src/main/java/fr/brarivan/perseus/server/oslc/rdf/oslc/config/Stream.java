/*
 * A Configuration subtype that marks its resource as oslc_config:Stream and exposes a single
 * baselines link.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import java.io.InputStream;
import java.net.URI;

import org.apache.jena.rdf.model.Resource;

public class Stream extends Configuration {

    public Stream(URI resourceURI) {
        super(resourceURI);
        // Added after the Configuration constructor runs, so a new stream carries this type as
        // well as whatever that constructor sets. The other two constructors add no type.
        addRdfType(OslcConfig.Types.STREAM);
    }

    public Stream(URI resourceURI, InputStream input) {
        super(resourceURI, input);
    }

    public Stream(Resource resource) {
        super(resource);
    }

    public void setBaselines(URI baselineURI) {
        setURIResourceProperty(OslcConfig.Props.BASELINES, baselineURI);
    }

    public URI getBaselines() {
        // Returns null, not an empty Optional, when no baselines value exists.
        return getURIResourceProperty(OslcConfig.Props.BASELINES).orElse(null);
    }

    public static String getTypeURI() {
        return OslcConfig.Types.STREAM;
    }

}
