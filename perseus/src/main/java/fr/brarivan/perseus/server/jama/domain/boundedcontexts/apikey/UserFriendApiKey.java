/*
 * Stores one user's host, key and secret for an external service as a Spring Data JDBC aggregate
 * that records its creation and disposal as domain events. The Builder is the path for new keys:
 * it checks the required fields, assigns a random id, stamps both timestamps from one clock
 * reading and registers a created event. Instances read back from the table are filled through the
 * setters instead and keep isNew false. Persistable.isNew is what Spring Data consults to choose
 * between insert and update when saving.
 */
package fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.events.UserFriendApiKeyCreatedEvent;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.events.UserFriendApiKeyDeletedEvent;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An API key for one user to one friend (jama).
 * 
 */
@Table("user_friend_api_key")
public class UserFriendApiKey extends AbstractValidatingAggregateRoot<UserFriendApiKey>
        implements Persistable<UUID> {

    /**
     * Not stored in the table; true only on instances made by the Builder, so Spring Data inserts
     * them, while loaded instances keep the default false and are updated on save.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Points to the owning account by its UUID in the account_id column rather than holding an
     * Account object.
     */
    @Column("account_id")
    private AggregateReference<Account, UUID> account;

    /**
     * The host where this API key works. Eg <code>https://youraccount.jamacloud.com</code>.
     */
    private String host;

    /**
     * Jama API key, also called Client ID, part of the Basic Authentication of Jama APIs.
     */
    private String key;

    /**
     * Jama API secret, also called Client Secret, part of the Basic Authentication of Jama APIs.
     */
    private String secret;

    /**
     * Set from the same instant as lastModifiedOn when built; afterwards only the setters change
     * either value.
     */
    private Instant createdOn;

    private Instant lastModifiedOn;

    @Override
    public UUID getId() {
        return this.id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public AggregateReference<Account, UUID> getAccount() {
        return account;
    }

    public void setAccount(AggregateReference<Account, UUID> account) {
        this.account = account;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Instant createdOn) {
        this.createdOn = createdOn;
    }

    public Instant getLastModifiedOn() {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(Instant lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    /**
     * Only registers a deletion event; removing the key from the store is up to the caller.
     */
    public void dispose(Clock clock, ICause cause) {
        // The event gets a fresh random id and the clock's current instant, and carries this
        // aggregate itself.
        this.registerEvent(new UserFriendApiKeyDeletedEvent(UUID.randomUUID(), clock.instant(), cause, this));
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newUserFriendApiKey() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Account, UUID> account;

        private String host;

        private String key;

        private String secret;

        public Builder account(AggregateReference<Account, UUID> someAccount) {
            this.account = someAccount;
            return this;
        }

        public Builder host(String aHost) {
            this.host = aHost;
            return this;
        }

        public Builder key(String aKey) {
            this.key = aKey;
            return this;
        }

        public Builder secret(String aSecret) {
            this.secret = aSecret;
            return this;
        }

        public UserFriendApiKey build(ICause cause, Clock clock) {
            var userFriendApiKey = new UserFriendApiKey();
            userFriendApiKey.isNew = true;
            // The id is generated here, not by the database, so without isNew set to true Spring
            // Data would see a non-null id and try an update instead of an insert.
            userFriendApiKey.id = UUID.randomUUID();
            // Each required value left unset throws NullPointerException here, before any event is
            // registered.
            userFriendApiKey.account = Objects.requireNonNull(this.account);
            userFriendApiKey.host = Objects.requireNonNull(this.host);
            userFriendApiKey.key = Objects.requireNonNull(this.key);
            userFriendApiKey.secret = Objects.requireNonNull(this.secret);
            // A single clock reading feeds both timestamps, so createdOn equals lastModifiedOn on
            // a new key.
            var now = Instant.now(clock);
            userFriendApiKey.createdOn = now;
            userFriendApiKey.lastModifiedOn = now;

            // Registered last, so the event carries a fully filled aggregate and the same instant
            // as createdOn.
            userFriendApiKey.registerEvent(new UserFriendApiKeyCreatedEvent(UUID.randomUUID(), now, cause, userFriendApiKey));
            return userFriendApiKey;
        }
    }
}
