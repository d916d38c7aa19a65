/*
 * Captures a point-in-time copy of a project's semantic data as an aggregate in the
 * semantic_data_snapshot table, with one DocumentSnapshot per document in a child collection keyed
 * by semantic_data_snapshot_id. Instances come from the Builder: set createdOn, projectId and
 * semanticData, then call build with a cause. build assigns a random id, marks the instance new
 * and registers a creation event, while dispose later registers a deletion event. Equality and
 * hashing rest only on the generated id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import fr.brarivan.ocp.domain.boundedcontexts.history.events.SemanticDataSnapshotCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.history.events.SemanticDataSnapshotDeletedEvent;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

@Table("semantic_data_snapshot")
public class SemanticDataSnapshot extends AbstractValidatingAggregateRoot<SemanticDataSnapshot> implements Persistable<UUID> {

    /**
     * Not stored; build sets it true so Spring Data inserts the row on first save instead of
     * updating.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private Instant createdOn;

    private String projectId;

    /**
     * The empty LinkedHashSet default is kept only by instances not made through the Builder;
     * build replaces it with an unmodifiable set.
     */
    @MappedCollection(idColumn = "semantic_data_snapshot_id")
    private Set<DocumentSnapshot> documentSnapshots = new LinkedHashSet<>();

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public String getProjectId() {
        return this.projectId;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot add or remove document snapshots through it.
     */
    public Set<DocumentSnapshot> getDocumentSnapshots() {
        return Set.copyOf(this.documentSnapshots);
    }

    /**
     * Only queues a deletion event stamped with the current time; nothing is removed here.
     */
    public void dispose(ICause cause) {
        this.registerEvent(new SemanticDataSnapshotDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    /**
     * Assumes a non-null id, which build always assigns.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof SemanticDataSnapshot other && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public static SemanticDataSnapshot.Builder newSemanticDataSnapshot() {
        return new Builder();
    }

    public static final class Builder {

        private Instant createdOn;

        private String projectId;

        private SemanticData semanticData;

        public SemanticDataSnapshot.Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        public SemanticDataSnapshot.Builder projectId(String projectId) {
            this.projectId = Objects.requireNonNull(projectId);
            return this;
        }

        public SemanticDataSnapshot.Builder semanticData(SemanticData semanticData) {
            this.semanticData = Objects.requireNonNull(semanticData);
            return this;
        }

        /**
         * createdOn and projectId must be set or this throws before any document is copied, and
         * semanticData must be set or getDocuments throws. Each document becomes a
         * DocumentSnapshot carrying the parent's createdOn, so a snapshot built for time T from
         * three documents yields three children all dated T.
         */
        public SemanticDataSnapshot build(ICause cause) {
            SemanticDataSnapshot semanticDataSnapshot = new SemanticDataSnapshot();
            semanticDataSnapshot.isNew = true;
            semanticDataSnapshot.id = UUID.randomUUID();
            semanticDataSnapshot.createdOn = Objects.requireNonNull(this.createdOn);
            semanticDataSnapshot.projectId = Objects.requireNonNull(this.projectId);
            semanticDataSnapshot.documentSnapshots = this.semanticData.getDocuments().stream()
                    .map(document -> DocumentSnapshot.newDocumentSnapshot()
                            .document(document)
                            .createdOn(this.createdOn)
                            .build())
                    .collect(Collectors.toUnmodifiableSet());

            // The event time is the createdOn given to the Builder, not the moment of building.
            semanticDataSnapshot.registerEvent(new SemanticDataSnapshotCreatedEvent(UUID.randomUUID(), semanticDataSnapshot.createdOn, cause, semanticDataSnapshot));
            return semanticDataSnapshot;
        }
    }
}
