package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;

/**
 * Represents a fetched OSLC artifact.
 */
public class OslcArtifactDescriptor extends AbstractOslcArtifactDescriptor {

    /**
     * This id is a String, unlike the UUID ids used by the input records.
     */
    private String id;

    /**
     * Null until set; the getter returns the stored list itself, so callers share it.
     */
    private List<OslcType> types;

    /**
     * Separate from the inherited artifactUrl; the two are set independently.
     */
    private String sourceUrl;

    /**
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the types
     */
    public List<OslcType> getTypes() {
        return this.types;
    }

    /**
     * @param types the types to set
     */
    public void setTypes(List<OslcType> types) {
        this.types = types;
    }

    /**
     * @return the sourceUrl
     */
    public String getSourceUrl() {
        return this.sourceUrl;
    }

    /**
     * @param sourceUrl the sourceUrl to set
     */
    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

}
