package fr.brarivan.perseus.server.oslc.api.graphql;

/**
 * Represents either outgoing links or backlinks.
 */
public class OslcLinkDescriptor {

    private String objectId;

    private String artifactUrl;

    private OslcLinkType type;

    /**
     * None of the arguments is null-checked, so any field may be null.
     */
    public OslcLinkDescriptor(String objectId, String artifactUrl, OslcLinkType type) {
        this.objectId = objectId;
        this.artifactUrl = artifactUrl;
        this.type = type;
    }

    /**
     * @return the objectId
     */
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * @return the artifactUrl
     */
    public String getArtifactUrl() {
        return this.artifactUrl;
    }

    /**
     * @return the type
     */
    public OslcLinkType getType() {
        return this.type;
    }

}
