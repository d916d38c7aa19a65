package fr.brarivan.perseus.server.oslc.api.graphql;

import java.net.URI;

/**
 * An RDF type of an OSLC resource, with its label (usually the local name of the URI).
 */
public class OslcType {

    private URI uri;

    private String label;

    public OslcType() {
    }

    public OslcType(URI uri, String label) {
        this.uri = uri;
        this.label = label;
    }

    public URI getUri() {
        return this.uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
