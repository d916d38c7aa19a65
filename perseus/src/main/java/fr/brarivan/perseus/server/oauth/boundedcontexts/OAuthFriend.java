/*
 * Models a remote OAuth party, stored per key with a root services URI, a secret and a type
 * string. The same row has two views. The aggregate view offers a builder, a rename that registers
 * an event, and dispose. The IOAuthFriend view offers setters that write the fields directly and
 * register no event. The builder requires every field and marks the result as new so that it is
 * inserted.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts;

import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendCreatedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendDeletedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendRenamedEvent;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An OAuth Resource Server that is allowed to request a token from the Perseus server HTTP APIs.
 * On the other side, Perseus will need to access the resources/ServiceProvider Endpoints it exposes.
 *
 */
@Table("oauth_friends")
public class OAuthFriend extends AbstractValidatingAggregateRoot<OAuthFriend> implements Persistable<String>, IOAuthFriend {

    /**
     * These are the intended values for the type field. However, the builder accepts any non-null
     * string and does not check it against them.
     */
    public final static String OAUTH1_FRIEND_TYPE = "OAUTH1";
    public final static String BASIC_FRIEND_TYPE = "BASIC";

    /**
     * Only the builder sets this flag. Friends read back from the table keep false.
     */
    @Transient
    private boolean isNew;

    @Id
    private String key;

    private String name;

    /**
     * The explicit column name maps the camel-case field onto the rootservicesuri column.
     */
    @Column("rootservicesuri")
    private String rootServicesUri;

    // TODO Encrypting
    private String secret;
    
    private String type;

    @Override
    public String getId() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getName() {
        return name;
    }

    /**
     * Registers a rename event only when the name actually changes. A null compares safely through
     * Objects.equals.
     */
    public void updateName(String newName, Clock clock, ICause cause) {
        if (!Objects.equals(name, newName)) {
            name = newName;
            this.registerEvent(new OAuthFriendRenamedEvent(UUID.randomUUID(), clock.instant(), cause, this));
        }
    }

    public String getRootServicesUri() {
        return rootServicesUri;
    }

    public String getType() {
        return type;
    }

    // The older IOAuthFriend view of the same friend (not a second mapped property, hence @Transient).

    @Override
    @Transient
    public String getRootServicesURI() {
        return rootServicesUri;
    }

    /**
     * These setters change the mapped fields directly, with no null check and no event, unlike
     * updateName and the builder.
     */
    @Override
    public void setRootServicesURI(String rootServicesURI) {
        this.rootServicesUri = rootServicesURI;
    }

    @Override
    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public void setKey(String key) {
        // Changing the key also changes what getId returns, since the key is the identifier.
        this.key = key;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    /**
     * Only registers the deletion event; no field is cleared.
     */
    public void dispose(Clock clock, ICause cause) {
        this.registerEvent(new OAuthFriendDeletedEvent(UUID.randomUUID(), clock.instant(), cause, this));
    }

    public static Builder newOAuthFriend() {
        return new Builder();
    }

    /**
     * The builder class of {@link OAuthFriend}.
     *
     */
    public static final class Builder {

        private String key;

        private String name;

        private String rootServicesUri;

        private String secret;

        private String type;

        public Builder key(String aToken) {
            this.key = aToken;
            return this;
        }

        public Builder name(String aName) {
            this.name = aName;
            return this;
        }

        public Builder rootServicesUri(String aRootServicesUri) {
            this.rootServicesUri = aRootServicesUri;
            return this;
        }

        public Builder secret(String aSecret) {
            this.secret = aSecret;
            return this;
        }

        public Builder type(String aType) {
            this.type = aType;
            return this;
        }

        /**
         * All five fields are required, including type. A null in any of them throws
         * NullPointerException before the creation event is registered.
         */
        public OAuthFriend build(ICause cause, Clock clock) {
            OAuthFriend friend = new OAuthFriend();
            friend.isNew = true;
            friend.key = Objects.requireNonNull(key);
            friend.name = Objects.requireNonNull(name);
            friend.rootServicesUri = Objects.requireNonNull(rootServicesUri);
            friend.secret = Objects.requireNonNull(secret);
            friend.type = Objects.requireNonNull(type);
            friend.registerEvent(new OAuthFriendCreatedEvent(UUID.randomUUID(), clock.instant(), cause, friend));
            return friend;
        }
    }
}
