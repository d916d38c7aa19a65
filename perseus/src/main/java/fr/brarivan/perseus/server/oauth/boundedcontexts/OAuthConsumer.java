/*
 * Models an OAuth consumer stored under its key as a Spring Data JDBC aggregate that records a
 * domain event for each change. New instances come only from the Builder, whose build marks them
 * new, checks the required fields and registers a creation event. Each update method changes one
 * property and registers a property-changed event only when the value really differs. Dispose
 * registers a deletion event and changes no field.
 */
package fr.brarivan.perseus.server.oauth.boundedcontexts;

import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthConsumerCreatedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthConsumerDeletedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthConsumerPropertyChangedEvent;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An OAuth Consumer that is allowed to request a token to the Perseus server HTTP APIs.
 * 
 * A consumer either represents an actual application, or its implementor.
 * 
 */
@Table("oauth_consumers")
public class OAuthConsumer extends AbstractValidatingAggregateRoot<OAuthConsumer> implements Persistable<String> {

    /**
     * Only the builder sets this to true, so Spring Data inserts a freshly built consumer. Rows
     * loaded from the table leave it false, because the field is not mapped, and are saved as
     * updates.
     */
    @Transient
    private boolean isNew;

    /**
     * The key is also the primary key, which is why getId returns it.
     */
    @Id
    private String key;

    private String name;

    private boolean provisional;

    private boolean trusted;

    // TODO Encoding/Encrypting
    private String secret;

    @Override
    public String getId() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Objects.equals lets a null name on either side compare without error. Setting the same name
     * again registers no event.
     */
    public void updateName(String newName, Clock clock, ICause cause) {
        if (!Objects.equals(name, newName)) {
            name = newName;
            this.registerEvent(
                    new OAuthConsumerPropertyChangedEvent(UUID.randomUUID(), clock.instant(), cause, "name", this));
        }
    }

    public boolean isProvisional() {
        return provisional;
    }

    /**
     * The event names the changed property as a string, here "provisional". Passing the current
     * value is a no-op, for example false when it is already false.
     */
    public void updateProvisional(boolean newProvisional, Clock clock, ICause cause) {
        if (provisional != newProvisional) {
            provisional = newProvisional;
            this.registerEvent(new OAuthConsumerPropertyChangedEvent(UUID.randomUUID(), clock.instant(), cause,
                    "provisional", this));
        }
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void updateTrusted(boolean newTrusted, Clock clock, ICause cause) {
        if (trusted != newTrusted) {
            trusted = newTrusted;
            this.registerEvent(
                    new OAuthConsumerPropertyChangedEvent(UUID.randomUUID(), clock.instant(), cause, "trusted", this));
        }
    }

    public String getEncodedSecret() {
        return secret;
    }

    /**
     * Only registers the deletion event; the fields stay as they were.
     */
    public void dispose(Clock clock, ICause cause) {
        this.registerEvent(new OAuthConsumerDeletedEvent(UUID.randomUUID(), clock.instant(), cause, this));
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newOAuthConsumer() {
        return new Builder();
    }

    public static final class Builder {

        private String key;

        private String name;

        private boolean provisional;

        private boolean trusted;

        private String secret;

        public Builder key(String qKey) {
            this.key = qKey;
            return this;
        }

        public Builder name(String aName) {
            this.name = aName;
            return this;
        }

        public Builder provisional(boolean aProvisional) {
            this.provisional = aProvisional;
            return this;
        }

        public Builder trusted(boolean aTrusted) {
            this.trusted = aTrusted;
            return this;
        }

        public Builder secret(String aSecret) {
            this.secret = aSecret;
            return this;
        }

        /**
         * Key, name and secret are required, so a missing one throws NullPointerException before
         * any event is registered. Provisional and trusted default to false when they are never
         * set.
         */
        public OAuthConsumer build(ICause cause, Clock clock) {
            OAuthConsumer consumer = new OAuthConsumer();
            consumer.isNew = true;
            consumer.key = Objects.requireNonNull(key);
            consumer.name = Objects.requireNonNull(name);
            consumer.secret = Objects.requireNonNull(secret);
            consumer.provisional = provisional;
            consumer.trusted = trusted;
            consumer.registerEvent(new OAuthConsumerCreatedEvent(UUID.randomUUID(), clock.instant(), cause, consumer));
            return consumer;
        }
    }
}
