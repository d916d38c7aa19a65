/*
 * Records one version of a representation's content, or a tombstone for it, as an aggregate row in
 * representation_content_snapshot tagged with a project id. The builder copies the content, its
 * timestamps and its migration fields at build time. It also assigns a random id, marks the
 * instance as new and registers a creation event that carries the cause. dispose later registers a
 * deletion event for the same snapshot. Equality and hashing depend only on the id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import fr.brarivan.ocp.domain.boundedcontexts.history.events.RepresentationContentSnapshotCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.RepresentationContentSnapshotDeletedEvent;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.Table;

@Table("representation_content_snapshot")
public class RepresentationContentSnapshot extends AbstractValidatingAggregateRoot<RepresentationContentSnapshot> implements Persistable<UUID> {

    /**
     * Not persisted, and set true only by the builder, so rows read back from the store report
     * false. Since the id is assigned before saving, Spring Data reads this flag through
     * Persistable to choose an insert rather than an update.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private Instant createdOn;

    private String projectId;

    /**
     * When true, the content and migration fields are empty strings and both content timestamps
     * are the build time, not values from any representation content.
     */
    private boolean tombstone;

    /**
     * Taken from the representation metadata id in both the content and the tombstone paths, so
     * content snapshots and tombstones for the same representation carry the same value here.
     */
    private UUID representationContentId;

    private String representationContentContent;

    private String representationContentLastMigrationPerformed;

    private String representationContentMigrationVersion;

    private Instant representationContentCreatedOn;

    private Instant representationContentLastModifiedOn;

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public boolean isTombstone() {
        return this.tombstone;
    }

    public UUID getRepresentationContentId() {
        return this.representationContentId;
    }

    public String getRepresentationContentContent() {
        return this.representationContentContent;
    }

    public Instant getRepresentationContentCreatedOn() {
        return this.representationContentCreatedOn;
    }

    public Instant getRepresentationContentLastModifiedOn() {
        return this.representationContentLastModifiedOn;
    }

    public String getRepresentationContentLastMigrationPerformed() {
        return representationContentLastMigrationPerformed;
    }

    public String getRepresentationContentMigrationVersion() {
        return representationContentMigrationVersion;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    /**
     * Compares ids only, so it expects a non-null id, which build always sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RepresentationContentSnapshot other) {
            return this.id.equals(other.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Only registers a deletion event dated now with the cause and this snapshot; no field changes
     * here.
     */
    public void dispose(ICause cause) {
        registerEvent(new RepresentationContentSnapshotDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newRepresentationContentSnapshot() {
        return new Builder();
    }

    public static final class Builder {

        private Instant createdOn;

        private String projectId;

        private boolean tombstone;

        private UUID representationContentId;

        private RepresentationContent representationContent;

        /**
         * Sets the flag and the id from the metadata. The flag cannot be cleared afterwards, and
         * if representationContent is also called, whichever call runs last decides the id.
         */
        public Builder tombstone(RepresentationMetadata representationMetadata) {
            this.tombstone = true;
            this.representationContentId = representationMetadata.getRepresentationMetadataId();
            return this;
        }

        /**
         * Does not reset the tombstone flag, so after an earlier tombstone call this content is
         * ignored except for its id.
         */
        public Builder representationContent(RepresentationContent representationContent) {
            this.representationContent = Objects.requireNonNull(representationContent);
            this.representationContentId = this.representationContent.getRepresentationMetadataId();
            return this;
        }

        public Builder projectId(String projectId) {
            this.projectId = Objects.requireNonNull(projectId);
            return this;
        }

        public Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        /**
         * Requires createdOn, projectId and a call to either tombstone or representationContent.
         * Without either call the id check throws NullPointerException, and with no tombstone and
         * no content the content read throws.
         */
        public RepresentationContentSnapshot build(ICause cause) {
            var snapshot = new RepresentationContentSnapshot();
            snapshot.isNew = true;
            snapshot.id = UUID.randomUUID();
            snapshot.createdOn = Objects.requireNonNull(this.createdOn);
            snapshot.projectId = Objects.requireNonNull(this.projectId);
            snapshot.tombstone = this.tombstone;
            snapshot.representationContentId = Objects.requireNonNull(this.representationContentId);
            if (snapshot.tombstone) {
                snapshot.representationContentContent = "";
                // One Instant feeds both timestamps, so a tombstone's created and last-modified
                // times are always equal.
                Instant now = Instant.now();
                snapshot.representationContentCreatedOn = Objects.requireNonNull(now);
                snapshot.representationContentLastModifiedOn = Objects.requireNonNull(now);
                snapshot.representationContentLastMigrationPerformed = "";
                snapshot.representationContentMigrationVersion = "";
            } else {
                snapshot.representationContentContent = Objects.requireNonNull(this.representationContent.getContent());
                snapshot.representationContentCreatedOn = Objects.requireNonNull(this.representationContent.getCreatedOn());
                snapshot.representationContentLastModifiedOn = Objects.requireNonNull(this.representationContent.getLastModifiedOn());
                snapshot.representationContentLastMigrationPerformed = Objects.requireNonNull(this.representationContent.getLastMigrationPerformed());
                snapshot.representationContentMigrationVersion = Objects.requireNonNull(this.representationContent.getMigrationVersion());
            }

            // The event carries the snapshot's createdOn rather than the current time, along with
            // the built snapshot itself.
            snapshot.registerEvent(new RepresentationContentSnapshotCreatedEvent(UUID.randomUUID(), snapshot.createdOn, cause, snapshot));

            return snapshot;
        }
    }
}
