package fr.brarivan.perseus.server.oslc.api.graphql;

/**
 * Base class for descriptors of artifacts that can be linked through OSLC link descriptors.
 */
public abstract class AbstractOslcArtifactDescriptor {

    /**
     * No constructor sets this field, so it stays null until a caller uses the setter; subclasses
     * inherit the same rule.
     */
    private String artifactUrl;

    /**
     * Also null until set.
     */
    private String title;

    /**
     * @return the artifactUrl
     */
    public String getArtifactUrl() {
        return this.artifactUrl;
    }

    /**
     * @param artifactUrl
     *            the artifactUrl to set
     */
    public void setArtifactUrl(String artifactUrl) {
        this.artifactUrl = artifactUrl;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

}
