/*
 * Records the content of one representation at a moment in a project, either as a full copy of its
 * content, timestamps and migration fields, or as a tombstone marking that the representation is
 * gone. The Builder collects the source, and build copies it into a new instance with a random id,
 * the new flag set for insertion, and a registered creation event. dispose queues a deletion
 * event. Equality and hashing use only the generated id.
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
     * Not stored; read by Spring Data through isNew, and set true by build so the first save
     * inserts the row.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private Instant createdOn;

    private String projectId;

    /**
     * When true, the content, migration and timestamp fields below hold placeholders rather than
     * copied values.
     */
    private boolean tombstone;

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
        return this.representationContentLastMigrationPerformed;
    }

    public String getRepresentationContentMigrationVersion() {
        return this.representationContentMigrationVersion;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RepresentationContentSnapshot other && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Queues a deletion event with the current time; nothing is removed here.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new RepresentationContentSnapshotDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static RepresentationContentSnapshot.Builder newRepresentationContentSnapshot() {
        return new Builder();
    }

    public static final class Builder {

        private Instant createdOn;

        private String projectId;

        private boolean tombstone;

        private UUID representationContentId;

        private RepresentationContent representationContent;

        /**
         * Takes the id from the metadata because no content is at hand; representationMetadata
         * must not be null. The flag is never cleared, so a later representationContent call still
         * yields a tombstone, though with that content's id.
         */
        public RepresentationContentSnapshot.Builder tombstone(RepresentationMetadata representationMetadata) {
            this.tombstone = true;
            this.representationContentId = representationMetadata.getId();
            return this;
        }

        /**
         * Overwrites any id set by tombstone, and the reverse holds too: whichever of the two is
         * called last decides representationContentId.
         */
        public RepresentationContentSnapshot.Builder representationContent(RepresentationContent representationContent) {
            this.representationContent = Objects.requireNonNull(representationContent);
            this.representationContentId = this.representationContent.getId();
            return this;
        }

        public RepresentationContentSnapshot.Builder projectId(String projectId) {
            this.projectId = Objects.requireNonNull(projectId);
            return this;
        }

        public RepresentationContentSnapshot.Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        public RepresentationContentSnapshot build(ICause cause) {
            RepresentationContentSnapshot snapshot = new RepresentationContentSnapshot();
            snapshot.isNew = true;
            snapshot.id = UUID.randomUUID();
            snapshot.createdOn = Objects.requireNonNull(this.createdOn);
            snapshot.projectId = Objects.requireNonNull(this.projectId);
            snapshot.tombstone = this.tombstone;

            // Fails unless tombstone or representationContent was called, since only they set this
            // id; this also means representationContent is non-null whenever the non-tombstone
            // branch runs.
            snapshot.representationContentId = Objects.requireNonNull(this.representationContentId);

            // A tombstone stores empty strings and reuses one Instant for both its created and
            // last-modified times, so those two values are always equal.
            if (snapshot.tombstone) {
                snapshot.representationContentContent = "";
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
            // The event time is the snapshot's createdOn, not the moment of building.
            snapshot.registerEvent(new RepresentationContentSnapshotCreatedEvent(UUID.randomUUID(), snapshot.createdOn, cause, snapshot));
            return snapshot;
        }
    }
}
