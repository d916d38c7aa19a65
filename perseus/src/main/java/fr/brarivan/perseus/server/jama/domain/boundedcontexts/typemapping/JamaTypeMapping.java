/*
 * Persisted mapping, stored in the jama_type_mappings table, that links a numeric Jama type id on
 * one friend server to its label and to an OSLC type URI, with creation and modification
 * timestamps. New instances come from the nested Builder. Its build step assigns a random id,
 * stamps both timestamps from one clock reading, marks the instance as new and registers a
 * creation event. Rows read back from storage are filled through the setters instead. Spring Data
 * reads isNew through Persistable to choose between insert and update.
 */
package fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.typemapping.event.JamaTypeMappingCreatedEvent;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.Table;

@Table(name = "jama_type_mappings")
public class JamaTypeMapping extends AbstractValidatingAggregateRoot<JamaTypeMapping> implements Persistable<UUID> {

    /**
     * Not stored in a column. Only build sets it to true, so a loaded instance keeps the default
     * false and saving it is treated as an update of the existing row.
     */
    @Transient
    private boolean isNew;
    @Id
    private UUID id;
    
    private String friendUri;

    private int jamaTypeId;

    private String jamaTypeLabel;

    private String oslcTypeUri;

    private Instant createdOn;

    private Instant lastModifiedOn;

    @Override
    public UUID getId() {
        return this.id;
    }

    public void setId(UUID id) {
        this.id = id;
    }
    
    public String getFriendUri() {
        return friendUri;
    }
    
    public void setFriendUri(String value) {
        this.friendUri = value;
    }
    
    public int getJamaTypeId() {
        return jamaTypeId;
    }

    public void setJamaTypeId(int value) {
        this.jamaTypeId = value;
    }

    public String getJamaTypeLabel() {
        return jamaTypeLabel;
    }

    public void setJamaTypeLabel(String value) {
        this.jamaTypeLabel = value;
    }

    public String getOslcTypeUri() {
        return oslcTypeUri;
    }

    public void setOslcTypeUri(String value) {
        this.oslcTypeUri = value;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public void setCreatedOn(Instant createdOn) {
        this.createdOn = createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public void setLastModifiedOn(Instant lastModifiedOn) {
        this.lastModifiedOn = lastModifiedOn;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newJamaTypeMapping() {
        return new Builder();
    }

    /**
     * Collects the four mapped values. jamaTypeId stays 0 when its setter is never called, while
     * build requires all three strings.
     */
    public static final class Builder {

        private String friendUri;

        private int jamaTypeId;

        private String jamaTypeLabel;

        private String oslcTypeUri;

        public Builder friendUri(String aFriendUri) {
            this.friendUri = aFriendUri;
            return this;
        }
        
        public Builder jamaTypeId(int aJamaTypeId) {
            this.jamaTypeId = aJamaTypeId;
            return this;
        }

        public Builder jamaTypeLabel(String aJamaTypeLabel) {
            this.jamaTypeLabel = aJamaTypeLabel;
            return this;
        }

        public Builder oslcTypeUri(String aOslcTypeUri) {
            this.oslcTypeUri = aOslcTypeUri;
            return this;
        }

        public JamaTypeMapping build(ICause cause, Clock clock) {
            JamaTypeMapping jamaTypeMapping = new JamaTypeMapping();
            // The id is assigned here rather than by the database, so without this flag Spring
            // Data would see a non-null id and attempt an update of a row that does not exist.
            jamaTypeMapping.isNew = true;
            jamaTypeMapping.id = UUID.randomUUID();
            // Each string is checked at build time, and a null one throws NullPointerException
            // before any event is registered.
            jamaTypeMapping.friendUri = Objects.requireNonNull(this.friendUri);
            jamaTypeMapping.jamaTypeId = this.jamaTypeId;
            jamaTypeMapping.jamaTypeLabel = Objects.requireNonNull(this.jamaTypeLabel);
            jamaTypeMapping.oslcTypeUri = Objects.requireNonNull(this.oslcTypeUri);
            // One clock reading serves both timestamps and the event, so a fresh mapping has
            // createdOn equal to lastModifiedOn.
            var now = Instant.now(clock);
            jamaTypeMapping.createdOn = now;
            jamaTypeMapping.lastModifiedOn = now;
            jamaTypeMapping.registerEvent(new JamaTypeMappingCreatedEvent(UUID.randomUUID(), now, cause, jamaTypeMapping));
            return jamaTypeMapping;
        }
    }

}
