package fr.brarivan.perseus.server.oslc.dto;

import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;

import java.util.UUID;

/**
 * Shared state of an OSLC association. Every field is mutable and unchecked, so any of them may be
 * null until a caller sets it. Subclasses add the fields specific to their use.
 */
public abstract class AbstractOslcAssociationDTO {

    private UUID uid;

    private OAuthFriendDTO oauthFriend;

    private String projectId;

    private String serviceProviderTitle;

    private OslcAssociationOptions options;

    public UUID getUid() {
        return this.uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public OAuthFriendDTO getOauthFriend() {
        return this.oauthFriend;
    }

    /**
     * Stores the given reference as it is, with no null check.
     */
    public void setOauthFriend(OAuthFriendDTO friend) {
        this.oauthFriend = friend;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getServiceProviderTitle() {
        return this.serviceProviderTitle;
    }

    public void setServiceProviderTitle(String serviceProviderTitle) {
        this.serviceProviderTitle = serviceProviderTitle;
    }

    public OslcAssociationOptions getOptions() {
        return options;
    }

    public void setOptions(OslcAssociationOptions options) {
        this.options = options;
    }

}
