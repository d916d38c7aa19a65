/*
 * Mutable bean view of an IOAuthFriend, with key, name, root services URI, type and an OAuth 1
 * flag exposed through plain getters and setters. The static fromEntity factory copies entity
 * values into a fresh instance, and serializers then read the result through the getters. No field
 * is validated, so any of the string fields may be null.
 */
package fr.brarivan.perseus.server.oauth.app.graphql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

public class OAuthFriendDTO {

    private String key;
    private String name;
    private String rootServicesURI;
    private String type;
    /**
     * This is a primitive flag, so it reads false until setUsesOAuth1 is called.
     */
    private boolean usesOAuth1;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootServicesURI() {
        return rootServicesURI;
    }

    public void setRootServicesURI(String rootServicesURI) {
        this.rootServicesURI = rootServicesURI;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUsesOAuth1() {
        return usesOAuth1;
    }

    public void setUsesOAuth1(boolean usesOAuth1) {
        this.usesOAuth1 = usesOAuth1;
    }

    /**
     * Copies the key, name, root services URI and type into a new DTO, field by field through the
     * setters. A null entity throws NullPointerException on the first getter call. The returned
     * DTO shares only the copied string references with the entity.
     */
    @JsonIgnore
    public static OAuthFriendDTO fromEntity(IOAuthFriend oauthFriend) {
        OAuthFriendDTO oAuthFriendDTO = new OAuthFriendDTO();
        oAuthFriendDTO.setKey(oauthFriend.getKey());
        oAuthFriendDTO.setName(oauthFriend.getName());
        oAuthFriendDTO.setRootServicesURI(oauthFriend.getRootServicesURI());
        oAuthFriendDTO.setType(oauthFriend.getType());
        return oAuthFriendDTO;
    }
}
