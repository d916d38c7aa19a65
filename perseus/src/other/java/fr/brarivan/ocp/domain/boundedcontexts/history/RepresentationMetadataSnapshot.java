/*
 * Records the metadata of one representation at a moment in a project: its ids, target object,
 * description, label, kind, documentation, ordered icon URLs and timestamps, plus a tombstone
 * flag. The Builder takes a RepresentationMetadata, and build copies every field into a new
 * instance with a random id, the new flag set and a registered creation event. dispose queues a
 * deletion event. Icon URLs go to a child table keyed by representation_metadata_snapshot_id, with
 * an index column that keeps their order. Equality and hashing use only the generated id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import fr.brarivan.ocp.domain.boundedcontexts.history.events.RepresentationMetadataSnapshotCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.RepresentationMetadataSnapshotDeletedEvent;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationIconURL;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

@Table("representation_metadata_snapshot")
public class RepresentationMetadataSnapshot extends AbstractValidatingAggregateRoot<RepresentationMetadataSnapshot> implements Persistable<UUID> {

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
     * Only a flag: even for a tombstone, build copies every metadata field from the source, unlike
     * the content snapshot, which blanks its fields.
     */
    private boolean tombstone;

    private UUID representationMetadataId;

    private UUID representationMetadataSemanticDataId;

    private String representationMetadataTargetObjectId;

    private String representationMetadataDescriptionId;

    private String representationMetadataLabel;

    private String representationMetadataKind;

    private String representationMetadataDocumentation;

    /**
     * The index key column stores each URL's list position, so the order taken from the source
     * metadata is kept in the table.
     */
    @MappedCollection(idColumn = "representation_metadata_snapshot_id", keyColumn = "index")
    private List<RepresentationIconURLSnapshot> representationMetadataIconUrls;

    private Instant representationMetadataCreatedOn;

    private Instant representationMetadataLastModifiedOn;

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

    public UUID getRepresentationMetadataId() {
        return this.representationMetadataId;
    }

    public UUID getRepresentationMetadataSemanticDataId() {
        return this.representationMetadataSemanticDataId;
    }

    public String getRepresentationMetadataTargetObjectId() {
        return this.representationMetadataTargetObjectId;
    }

    public String getRepresentationMetadataDescriptionId() {
        return this.representationMetadataDescriptionId;
    }

    public String getRepresentationMetadataLabel() {
        return this.representationMetadataLabel;
    }

    public String getRepresentationMetadataKind() {
        return this.representationMetadataKind;
    }

    public String getRepresentationMetadataDocumentation() {
        return this.representationMetadataDocumentation;
    }

    /**
     * Returns the list as held; for a built instance it is the unmodifiable list produced by
     * Stream.toList, so callers cannot change it.
     */
    public List<RepresentationIconURLSnapshot> getRepresentationMetadataIconUrls() {
        return this.representationMetadataIconUrls;
    }

    public Instant getRepresentationMetadataCreatedOn() {
        return this.representationMetadataCreatedOn;
    }

    public Instant getRepresentationDataLastModifiedOn() {
        return this.representationMetadataLastModifiedOn;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RepresentationMetadataSnapshot other && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Queues a deletion event stamped with the current time; the snapshot is not removed here.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new RepresentationMetadataSnapshotDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static RepresentationMetadataSnapshot.Builder newRepresentationMetadataSnapshot() {
        return new Builder();
    }

    public static final class Builder {

        private Instant createdOn;

        private String projectId;

        private boolean tombstone;

        private RepresentationMetadata representationMetadata;

        /**
         * Only sets the flag, unlike the content snapshot's tombstone method;
         * representationMetadata must still be provided.
         */
        public RepresentationMetadataSnapshot.Builder tombstone(boolean tombstone) {
            this.tombstone = tombstone;
            return this;
        }

        public RepresentationMetadataSnapshot.Builder representationMetadata(RepresentationMetadata representationMetadata) {
            this.representationMetadata = Objects.requireNonNull(representationMetadata);
            return this;
        }

        public RepresentationMetadataSnapshot.Builder projectId(String projectId) {
            this.projectId = Objects.requireNonNull(projectId);
            return this;
        }

        public RepresentationMetadataSnapshot.Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        /**
         * createdOn, projectId and representationMetadata must all be set; missing metadata fails
         * at its first getter call with NullPointerException, and any null source field fails its
         * requireNonNull before the event is registered.
         */
        public RepresentationMetadataSnapshot build(ICause cause) {
            RepresentationMetadataSnapshot snapshot = new RepresentationMetadataSnapshot();
            snapshot.isNew = true;
            snapshot.id = UUID.randomUUID();
            snapshot.createdOn = Objects.requireNonNull(this.createdOn);
            snapshot.projectId = Objects.requireNonNull(this.projectId);
            snapshot.tombstone = this.tombstone;
            snapshot.representationMetadataId = Objects.requireNonNull(this.representationMetadata.getId());
            // Stores just the id of the semantic data the metadata refers to, not the data itself.
            snapshot.representationMetadataSemanticDataId = Objects.requireNonNull(this.representationMetadata.getSemanticData().getId());
            snapshot.representationMetadataTargetObjectId = Objects.requireNonNull(this.representationMetadata.getTargetObjectId());
            snapshot.representationMetadataDescriptionId = Objects.requireNonNull(this.representationMetadata.getDescriptionId());
            snapshot.representationMetadataLabel = Objects.requireNonNull(this.representationMetadata.getLabel());
            snapshot.representationMetadataKind = Objects.requireNonNull(this.representationMetadata.getKind());
            snapshot.representationMetadataDocumentation = Objects.requireNonNull(this.representationMetadata.getDocumentation());
            // Each icon becomes a RepresentationIconURLSnapshot in the same order, so icons a and
            // b become a two-element list at positions 0 and 1; a null url is rejected by that
            // record's constructor.
            snapshot.representationMetadataIconUrls = this.representationMetadata.getIconURLs().stream().map(RepresentationIconURL::url).map(RepresentationIconURLSnapshot::new).toList();
            snapshot.representationMetadataCreatedOn = Objects.requireNonNull(this.representationMetadata.getCreatedOn());
            snapshot.representationMetadataLastModifiedOn = Objects.requireNonNull(this.representationMetadata.getLastModifiedOn());

            // The event time is the createdOn given to the Builder, not the moment of building.
            snapshot.registerEvent(new RepresentationMetadataSnapshotCreatedEvent(UUID.randomUUID(), snapshot.createdOn, cause, snapshot));
            return snapshot;
        }
    }
}
