package fr.brarivan.perseus.server.oslc.api.graphql;

/**
 * The remote resource at one end of an OSLC link, with the label shown for it.
 */
public class OslcLinkTarget {

    private String resource;

    private String label;

    public String getResource() {
        return this.resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
