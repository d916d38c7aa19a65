/*
 * Records a token/secret pair that an account granted to a consumer, identified by its key, and
 * persists it as an aggregate with a creation timestamp. In this class the builder is the only
 * code that sets fields. It draws a random id, requires the account, consumer key, token and
 * secret, stamps the creation date from the given clock, and registers a creation event with that
 * same instant. There are no update methods, and dispose only registers a deletion event.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthConsumerTokenCreatedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthConsumerTokenDeletedEvent;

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
 * Represents a token that an account gave to a Perseus consumer to authorize
 * Create/Read/Update/Delete actions on some resources to use Perseus via the exposed HTTP APIs on its behalf.
 * 
 *
 */
@Table("oauth_consumer_tokens")
public class OAuthConsumerToken extends AbstractValidatingAggregateRoot<OAuthConsumerToken> implements Persistable<UUID> {

    /**
     * True only for builder-made tokens, so Spring Data inserts them. Loaded tokens keep false and
     * are saved as updates.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID     id;

    private String   token;

    private String   secret;

    @Column("consumer_key")
    private String   consumerKey;

    /**
     * Holds only the account's UUID through an AggregateReference, not a loaded Account object.
     */
    @Column("account_id")
    private AggregateReference<Account, UUID> account;

    @Column("creation_date")
    private Instant  creationDate;

    @Override
    public UUID getId() {
        return id;
    }

    public AggregateReference<Account, UUID> getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public Instant getCreationDate() {
        return creationDate;
    }

    public void dispose(Clock clock, ICause cause) {
        this.registerEvent(new OAuthConsumerTokenDeletedEvent(UUID.randomUUID(), clock.instant(), cause, this));
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newOAuthConsumerToken() {
        return new Builder();
    }

    /**
     * The builder class of {@link OAuthConsumerToken}.
     *
     */
    public static final class Builder {

        private String token;

        private String secret;

        private String consumerKey;

        private AggregateReference<Account, UUID> account;

        public Builder account(AggregateReference<Account, UUID> someAccount) {
            this.account = someAccount;
            return this;
        }

        public Builder token(String aToken) {
            this.token = aToken;
            return this;
        }

        public Builder consumerKey(String aConsumerKey) {
            this.consumerKey = aConsumerKey;
            return this;
        }

        public Builder secret(String aSecret) {
            this.secret = aSecret;
            return this;
        }

        public OAuthConsumerToken build(ICause cause, Clock clock) {
            OAuthConsumerToken consumerToken = new OAuthConsumerToken();
            consumerToken.isNew = true;
            // The id is generated here and not by the database. Because the id is already
            // non-null, isNew must be true so that Spring Data inserts the row instead of trying
            // an update.
            consumerToken.id = UUID.randomUUID();
            consumerToken.account = Objects.requireNonNull(account);
            consumerToken.consumerKey = Objects.requireNonNull(consumerKey);
            consumerToken.token = Objects.requireNonNull(token);
            consumerToken.secret = Objects.requireNonNull(secret);
            // One instant is read and used for both creationDate and the event timestamp, so the
            // two always match. With a fixed clock, for example one set to a given instant, both
            // equal that instant.
            Instant now = Instant.now(clock);
            consumerToken.creationDate = now;
            consumerToken
                    .registerEvent(new OAuthConsumerTokenCreatedEvent(UUID.randomUUID(), now, cause, consumerToken));
            return consumerToken;
        }
    }
}
