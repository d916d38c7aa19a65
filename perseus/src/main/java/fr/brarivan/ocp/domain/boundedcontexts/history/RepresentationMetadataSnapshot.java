/*
 * Records the metadata of a representation at one point in time (semantic data id, target object,
 * description, label, kind, documentation, icon URLs and timestamps) as an aggregate in
 * representation_metadata_snapshot tied to a project id. Unlike content snapshots, a tombstone
 * here still copies every field from the given metadata, since the flag is only stored. The
 * builder assigns a random id, marks the instance new and registers a creation event, and dispose
 * registers a deletion event. Icon URLs are kept as a child collection of
 * RepresentationIconURLSnapshot rows, and equality and hashing use the id alone.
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
     * Transient and set true only by build, so Spring Data inserts freshly built snapshots despite
     * their preassigned id, while loaded ones report false.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private Instant createdOn;

    private String projectId;

    private boolean tombstone;

    private UUID representationMetadataId;

    private UUID representationMetadataSemanticDataId;

    private String representationMetadataTargetObjectId;

    private String representationMetadataDescriptionId;

    private String representationMetadataLabel;

    private String representationMetadataKind;

    private String representationMetadataDocumentation;

    /**
     * Child rows point back to this snapshot through representation_metadata_snapshot_id, and each
     * element's list position is stored in index, so icon order is kept when rows are read back.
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

    public List<RepresentationIconURLSnapshot> getRepresentationMetadataIconUrls() {
        return this.representationMetadataIconUrls;
    }

    public Instant getRepresentationMetadataCreatedOn() {
        return this.representationMetadataCreatedOn;
    }

    /**
     * Returns representationMetadataLastModifiedOn, the metadata's last-modified time copied at
     * build.
     */
    public Instant getRepresentationDataLastModifiedOn() {
        return this.representationMetadataLastModifiedOn;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    /**
     * Relies on a non-null id, which build always sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RepresentationMetadataSnapshot other) {
            return this.id.equals(other.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Only registers a deletion event dated now with the cause and this snapshot; the snapshot is
     * otherwise untouched.
     */
    public void dispose(ICause cause) {
        registerEvent(new RepresentationMetadataSnapshotDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    public static Builder newRepresentationMetadataSnapshot() {
        return new Builder();
    }

    public static final class Builder {

        private Instant createdOn;

        private String projectId;

        private boolean tombstone;

        private RepresentationMetadata representationMetadata;

        /**
         * Stores the flag only; build still needs representationMetadata and copies all of its
         * fields whatever the flag is.
         */
        public Builder tombstone(boolean tombstone) {
            this.tombstone = tombstone;
            return this;
        }

        public Builder representationMetadata(RepresentationMetadata representationMetadata) {
            this.representationMetadata = Objects.requireNonNull(representationMetadata);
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
         * Throws NullPointerException if createdOn, projectId or the metadata is missing, or if
         * any copied single-valued metadata field is null.
         */
        public RepresentationMetadataSnapshot build(ICause cause) {
            var snapshot = new RepresentationMetadataSnapshot();
            snapshot.isNew = true;
            snapshot.id = UUID.randomUUID();
            snapshot.createdOn = Objects.requireNonNull(this.createdOn);
            snapshot.projectId = Objects.requireNonNull(this.projectId);
            snapshot.tombstone = this.tombstone;
            snapshot.representationMetadataId = Objects.requireNonNull(this.representationMetadata.getRepresentationMetadataId());
            // The semantic data reference's id is cast to UUID, so a reference holding any other
            // id type fails here with ClassCastException.
            snapshot.representationMetadataSemanticDataId = Objects.requireNonNull((UUID) this.representationMetadata.getSemanticData().getId());
            snapshot.representationMetadataTargetObjectId = Objects.requireNonNull(this.representationMetadata.getTargetObjectId());
            snapshot.representationMetadataDescriptionId = Objects.requireNonNull(this.representationMetadata.getDescriptionId());
            snapshot.representationMetadataLabel = Objects.requireNonNull(this.representationMetadata.getLabel());
            snapshot.representationMetadataKind = Objects.requireNonNull(this.representationMetadata.getKind());
            snapshot.representationMetadataDocumentation = Objects.requireNonNull(this.representationMetadata.getDocumentation());
            // Each icon's url is wrapped in a new RepresentationIconURLSnapshot in source order,
            // and toList returns an unmodifiable list. For example, two icon URLs give a
            // two-element list stored at indexes 0 and 1.
            snapshot.representationMetadataIconUrls = this.representationMetadata.getIconURLs().stream().map(RepresentationIconURL::url).map(RepresentationIconURLSnapshot::new).toList();
            snapshot.representationMetadataCreatedOn = Objects.requireNonNull(this.representationMetadata.getCreatedOn());
            snapshot.representationMetadataLastModifiedOn = Objects.requireNonNull(this.representationMetadata.getLastModifiedOn());

            // The creation event reuses the snapshot's createdOn as its timestamp rather than
            // reading the clock again.
            snapshot.registerEvent(new RepresentationMetadataSnapshotCreatedEvent(UUID.randomUUID(), snapshot.createdOn, cause, snapshot));

            return snapshot;
        }
    }
}
