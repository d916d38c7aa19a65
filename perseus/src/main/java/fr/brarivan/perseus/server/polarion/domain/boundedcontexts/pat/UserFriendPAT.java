/*
 * Spring Data JDBC aggregate mapped to the user_friend_pat table, storing a host and a token for
 * one account. The Builder creates new instances: it assigns a random id, stamps both timestamps
 * and registers a created event. dispose registers a deleted event. The id is set before the first
 * save, so Spring Data relies on the isNew flag rather than a null id to choose between insert and
 * update.
 */
package fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.events.UserFriendPATCreatedEvent;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.events.UserFriendPATDeletedEvent;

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

@Table(name = "user_friend_pat")
public class UserFriendPAT extends AbstractValidatingAggregateRoot<UserFriendPAT> implements Persistable<UUID> {

    /**
     * Not persisted, so it is false on every instance read back from the database; within this
     * class only build sets it to true.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Stores only the account id, in column account_id, not the Account aggregate itself.
     */
    @Column(value = "account_id")
    private AggregateReference<Account, UUID> account;

    private String host;

    private String token;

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

    public String getToken() {
        return token;
    }

    /**
     * No setter validates its value or updates lastModifiedOn.
     */
    public void setToken(String token) {
        this.token = token;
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
     * Only registers a UserFriendPATDeletedEvent, stamped with the clock's current instant and a
     * fresh random event id; it removes no row and changes no field.
     */
    public void dispose(Clock clock, ICause cause) {
        this.registerEvent(new UserFriendPATDeletedEvent(UUID.randomUUID(), clock.instant(), cause, this));
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newUserFriendPAT() {
        return new Builder();
    }

    public static final class Builder {

        private AggregateReference<Account, UUID> account;

        private String host;

        private String token;

        public Builder account(AggregateReference<Account, UUID> someAccount) {
            this.account = someAccount;
            return this;
        }

        public Builder host(String aHost) {
            this.host = aHost;
            return this;
        }

        public Builder token(String aToken) {
            this.token = aToken;
            return this;
        }

        /**
         * Throws NullPointerException if account, host or token was never set; nothing else is
         * checked.
         */
        public UserFriendPAT build(ICause cause, Clock clock) {
            var userFriendAccessKey = new UserFriendPAT();
            userFriendAccessKey.isNew = true;
            userFriendAccessKey.id = UUID.randomUUID();
            userFriendAccessKey.account = Objects.requireNonNull(this.account);
            userFriendAccessKey.host = Objects.requireNonNull(this.host);
            userFriendAccessKey.token = Objects.requireNonNull(this.token);
            // One instant serves createdOn, lastModifiedOn and the created event, so all three are
            // equal: with a fixed clock at 10:00, each reads 10:00.
            var now = Instant.now(clock);
            userFriendAccessKey.createdOn = now;
            userFriendAccessKey.lastModifiedOn = now;
            // The event id is a random UUID separate from the aggregate id.
            userFriendAccessKey.registerEvent(new UserFriendPATCreatedEvent(UUID.randomUUID(), now, cause, userFriendAccessKey));
            return userFriendAccessKey;
        }

    }

}
