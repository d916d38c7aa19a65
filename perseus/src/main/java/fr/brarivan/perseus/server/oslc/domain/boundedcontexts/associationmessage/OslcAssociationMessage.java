/*
 * Aggregate root for a message stored in the oslc_association_message table and tied to an
 * association by its id, key, level and text. New instances are made through the nested Builder,
 * which checks that every field is set, assigns a random id and a creation time read from the
 * given clock, and registers a created event. The isNew flag tells Spring Data whether saving
 * inserts or updates the row.
 */
package fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage;

import fr.brarivan.perseus.server.oslc.domain.boundedcontexts.associationmessage.events.OslcAssociationMessageCreatedEvent;

import java.time.Clock;
import java.time.Instant;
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
 * A message (e.g. a warning) shown on an OSLC association, one per association and key.
 */
@Table("oslc_association_message")
public class OslcAssociationMessage extends AbstractValidatingAggregateRoot<OslcAssociationMessage>
        implements Persistable<UUID> {

    /**
     * Marked transient, so it is never stored; an instance loaded from the table keeps the default
     * false, and saving it updates the row.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    @Column("association_id")
    private UUID associationId;

    private String key;

    private String level;

    private String message;

    @Column("created_on")
    private Instant createdOn;

    @Override
    public UUID getId() {
        return this.id;
    }

    public UUID getAssociationId() {
        return this.associationId;
    }

    public String getKey() {
        return this.key;
    }

    public String getLevel() {
        return this.level;
    }

    public String getMessage() {
        return this.message;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newOslcAssociationMessage() {
        return new Builder();
    }

    public static final class Builder {

        private UUID associationId;

        private String key;

        private String level;

        private String message;

        public Builder associationId(UUID anAssociationId) {
            this.associationId = anAssociationId;
            return this;
        }

        public Builder key(String aKey) {
            this.key = aKey;
            return this;
        }

        public Builder level(String aLevel) {
            this.level = aLevel;
            return this;
        }

        public Builder message(String aMessage) {
            this.message = aMessage;
            return this;
        }

        public OslcAssociationMessage build(ICause cause, Clock clock) {
            var associationMessage = new OslcAssociationMessage();
            // Must be set so that the first save inserts the row.
            associationMessage.isNew = true;
            associationMessage.id = UUID.randomUUID();
            // Each requireNonNull throws NullPointerException if its builder field was never set,
            // before the created event is registered.
            associationMessage.associationId = Objects.requireNonNull(this.associationId);
            associationMessage.key = Objects.requireNonNull(this.key);
            associationMessage.level = Objects.requireNonNull(this.level);
            associationMessage.message = Objects.requireNonNull(this.message);
            // One instant is read and used for both createdOn and the event, so the two always
            // match; a fixed Clock makes the value predictable.
            var now = Instant.now(clock);
            associationMessage.createdOn = now;
            // The event gets its own random id, distinct from the message id.
            associationMessage.registerEvent(new OslcAssociationMessageCreatedEvent(UUID.randomUUID(), now, cause, associationMessage));
            return associationMessage;
        }
    }
}
