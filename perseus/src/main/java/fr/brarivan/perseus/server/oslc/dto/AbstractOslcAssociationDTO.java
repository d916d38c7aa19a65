/*
 * Mutable base bean that holds the fields shared by OSLC association transfer objects: an id, the
 * OAuth friend, a project id, a service provider title, options, a root services URI and a list of
 * messages. Subclasses add their own fields on top. Each field starts as null and is read and
 * written only through its plain getter and setter, with no validation.
 */
package fr.brarivan.perseus.server.oslc.dto;

import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;

import java.util.List;
import java.util.UUID;

public abstract class AbstractOslcAssociationDTO {

    private UUID uid;

    private OAuthFriendDTO oauthFriend;

    private String projectId;

    private String serviceProviderTitle;

    private OslcAssociationOptions options;

    private String rootServicesURI;

    /**
     * The setter stores the given list reference and the getter returns it unchanged, so a caller
     * that edits the returned list edits this object's messages.
     */
    private List<OslcAssociationMessageDTO> messages;

    public UUID getUid() {
        return this.uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public OAuthFriendDTO getOauthFriend() {
        return this.oauthFriend;
    }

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


    public String getRootServicesURI() {
        return this.rootServicesURI;
    }

    public void setRootServicesURI(String rootServicesURI) {
        this.rootServicesURI = rootServicesURI;
    }

    public List<OslcAssociationMessageDTO> getMessages() {
        return this.messages;
    }

    public void setMessages(List<OslcAssociationMessageDTO> messages) {
        this.messages = messages;
    }
}
