package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;

/**
 * Outgoing links and backlinks for a friend.
 */
public class OslcLinkDescriptorsByFriend {

    /**
     * Null until set.
     */
    private String friendURL;

    /**
     * Defaults to false until set.
     */
    private boolean available;

    /**
     * The getter returns the stored list itself, and the field is null until set.
     */
    private List<OslcLinkDescriptor> linkDescriptors;

    /**
     * Set separately from linkDescriptors; nothing here keeps the two lists in step.
     */
    private List<OslcArtifactDescriptor> artifactDescriptors;

    /**
     * @return the friendURL
     */
    public String getFriendURL() {
        return this.friendURL;
    }

    /**
     * @param friendURL
     *            the friendURL to set
     */
    public void setFriendURL(String friendURL) {
        this.friendURL = friendURL;
    }

    /**
     * @return the available
     */
    public boolean isAvailable() {
        return this.available;
    }

    /**
     * @param available
     *            the available to set
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * @return the linkDescriptors
     */
    public List<OslcLinkDescriptor> getLinkDescriptors() {
        return this.linkDescriptors;
    }

    /**
     * @param linkDescriptors
     *            the linkDescriptors to set
     */
    public void setLinkDescriptors(List<OslcLinkDescriptor> linkDescriptors) {
        this.linkDescriptors = linkDescriptors;
    }

    /**
     * @return the artifactDescriptors
     */
    public List<OslcArtifactDescriptor> getArtifactDescriptors() {
        return this.artifactDescriptors;
    }

    /**
     * @param artifactDescriptors
     *            the artifactDescriptors to set
     */
    public void setArtifactDescriptors(List<OslcArtifactDescriptor> artifactDescriptors) {
        this.artifactDescriptors = artifactDescriptors;
    }

}
