/*
 * Models an external attachment tied to one object of one model in a project, as a Spring Data
 * JDBC aggregate root with a set of artifact children. Builder.build creates new instances: it
 * checks the sync-state rules, stamps creation time and account, and registers a creation event.
 * Later changes go through the update methods. Each one stamps lastModifiedOn/By and registers a
 * matching domain event, which Spring Data publishes when the aggregate is saved. The isNew flag
 * lets the repository tell a first insert from an update, because the id is assigned here rather
 * than by the database.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events.ExtAttachmentCreatedEvent;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events.ExtAttachmentHashUpdatedEvent;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events.ExtAttachmentIsSyncedUpdatedEvent;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events.ExtAttachmentLinkedArtifactsUpdatedEvent;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events.ExtAttachmentRemoteIdUpdatedEvent;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.events.ExtAttachmentTitleUpdatedEvent;
import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.AbstractAggregateRoot;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

@Table("ext_attachment")
public class ExtAttachment extends AbstractAggregateRoot<ExtAttachment> implements Persistable<UUID> {

    /**
     * Not stored, and set to true only in Builder.build, so an instance read back from the table
     * keeps the default false and saving it becomes an update.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    /**
     * Only the project's String id is held, in project_id; getModelObjectId and toString read it.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    private String associationUri;

    /**
     * Greater than zero for every built instance, because Builder.modelId rejects other values and
     * build requires it to have been set.
     */
    private long modelId;

    private String objectId;

    /**
     * Null until a remote id is known; updateRemoteId can set it only while it is still null.
     */
    @Nullable
    private String remoteId;

    /**
     * Never null after build, which updateHash relies on when it calls equals on this field.
     */
    private String hash;

    /**
     * Title given to the attachment on the friend; null when the synchronizer sets none.
     */
    @Nullable
    private String title;

    /**
     * Paired with syncErrorMessage: build requires the message to be null exactly when isSynced is
     * true, and the two updateSynchronization methods keep that pairing.
     */
    private boolean isSynced;

    private String syncErrorMessage;

    /**
     * Child rows are keyed by ext_attachment_id. The field starts as a LinkedHashSet, but
     * updateLinkedArtifacts swaps in an unmodifiable copy, so callers of getLinkedArtifacts cannot
     * rely on adding or removing elements.
     */
    @MappedCollection(idColumn = "ext_attachment_id")
    private Set<ExtAttachmentArtifact> linkedArtifacts = new LinkedHashSet<>();

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public String getAssociationUri() {
        return this.associationUri;
    }

    public long getModelId() {
        return this.modelId;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public IModelObjectID getModelObjectId() {
        return new BasicModelObjectID(this.project.getId(), this.modelId, this.objectId);
    }

    public String getRemoteId() {
        return this.remoteId;
    }

    public boolean isSynced() {
        return this.isSynced;
    }

    public String getSyncErrorMessage() {
        return this.syncErrorMessage;
    }

    public String getHash() {
        return this.hash;
    }

    public AggregateReference<Project, String> getProject() {
        return this.project;
    }

    public Set<ExtAttachmentArtifact> getLinkedArtifacts() {
        return this.linkedArtifacts;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return this.createdBy;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public AggregateReference<Account, UUID> getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    /**
     * Does nothing when the hash is unchanged. A null newHash makes equals false, and
     * requireNonNull then throws before the field is written, so the old hash stays. The event
     * receives the old hash and the entity, which already holds the new one.
     */
    public void updateHash(String newHash, ICause cause) {
        if (!this.hash.equals(newHash)) {
            var oldHash = this.hash;
            this.hash = Objects.requireNonNull(newHash);
            // The update methods read the system clock, so a Clock passed to build governs only
            // the creation times.
            var now = Instant.now();
            this.lastModifiedOn = now;
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(new ExtAttachmentHashUpdatedEvent(UUID.randomUUID(), now, cause, this, oldHash));
        }
    }

    /**
     * No-op when the title is unchanged, like updateHash.
     */
    public void updateTitle(String newTitle, ICause cause) {
        // Objects.equals accepts null on either side, so the title can be cleared or set from null
        // here, although Builder.title rejects null.
        if (!Objects.equals(this.title, newTitle)) {
            var oldTitle = this.title;
            this.title = newTitle;
            var now = Instant.now();
            this.lastModifiedOn = now;
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(new ExtAttachmentTitleUpdatedEvent(UUID.randomUUID(), now, cause, this, oldTitle));
        }
    }

    public void updateRemoteId(String theRemoteId, ICause cause) {
        // The remote id can be set only once, and a second call throws. Passing null leaves the
        // field null, so a later call may still set it.
        if (this.remoteId != null) {
            throw new IllegalStateException("Cannot change the remoteId of an attachment.");
        } else {
            this.remoteId = theRemoteId;
            var now = Instant.now();
            this.lastModifiedOn = now;
            this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
            this.registerEvent(new ExtAttachmentRemoteIdUpdatedEvent(UUID.randomUUID(), now, cause, this));
        }
    }

    public void updateLinkedArtifacts(Set<ExtAttachmentArtifact> newLinkedArtifacts, ICause cause) {
        // The old set is snapshotted for the event before being replaced. Set.copyOf throws on a
        // null set or a null element, and its iteration order is unspecified. There is no equality
        // check, so an event is registered even when the set is unchanged.
        var previousLinkedArtifacts = Set.copyOf(this.linkedArtifacts);
        this.linkedArtifacts = Set.copyOf(newLinkedArtifacts);

        this.lastModifiedOn = Instant.now();
        this.lastModifiedBy = AccountIdProvider.getCurrentAccount();

        this.registerEvent(
                new ExtAttachmentLinkedArtifactsUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this,
                        previousLinkedArtifacts));
    }

    /**
     * Always registers an event, even when the state is already the same. isSynced is set before
     * the null check, so a null message still leaves isSynced false, keeps the old message and
     * registers no event.
     */
    public void updateSynchronizationFailed(String errorMessage, ICause cause) {
        this.isSynced = false;
        this.syncErrorMessage = Objects.requireNonNull(errorMessage);

        var now = Instant.now();
        this.lastModifiedOn = now;
        this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
        this.registerEvent(new ExtAttachmentIsSyncedUpdatedEvent(UUID.randomUUID(), now, cause, this));
    }

    /**
     * Clears the message to keep the pairing enforced by build. The event type is the same as on
     * failure, and only the entity's isSynced tells the two apart.
     */
    public void updateSynchronizationSuccess(ICause cause) {
        this.isSynced = true;
        this.syncErrorMessage = null;

        var now = Instant.now();
        this.lastModifiedOn = now;
        this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
        this.registerEvent(new ExtAttachmentIsSyncedUpdatedEvent(UUID.randomUUID(), now, cause, this));
    }


    @Override
    public String toString() {
        return String.format(
                "ExtAttachment[id = %s, project = %s, associationUri = %s, modelId = %d, objectId = %s, remoteId = %s, hash = %s, isSynced = %b, syncErrorMessage = %s, "
                        + "linkedArtifacts = %s]",
                this.id, this.project.getId(), this.associationUri, this.modelId, this.objectId, this.remoteId,
                this.hash, this.isSynced, this.syncErrorMessage, this.linkedArtifacts);
    }

    /**
     * Creates a builder for a {@link ExtAttachment}.
     *
     * @return creates a new builder instance
     */
    public static ExtAttachment.Builder newExtAttachment() {
        return new ExtAttachment.Builder();
    }

    /**
     * A builder for {@link ExtAttachment} entities.
     */
    public static final class Builder {

        private AggregateReference<Project, String> project;

        private String associationUri;

        /**
         * Boxed so that build can detect a modelId that was never set (null) and fail through
         * requireNonNull.
         */
        private Long modelId;

        private String objectId;

        private String remoteId;

        private String hash;

        private String title;

        /**
         * Defaults to false, so a builder given neither isSynced(true) nor a syncErrorMessage
         * fails the pairing check in build.
         */
        private boolean isSynced;

        private String syncErrorMessage;

        public ExtAttachment.Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        public ExtAttachment.Builder associationUri(String associationUri) {
            this.associationUri = Objects.requireNonNull(associationUri);
            return this;
        }

        public ExtAttachment.Builder modelId(long modelId) {
            this.modelId = modelId;
            if (modelId <= 0) {
                throw new IllegalArgumentException("modelId must be > 0.");
            }
            return this;
        }

        public ExtAttachment.Builder objectId(String objectId) {
            this.objectId = Objects.requireNonNull(objectId);
            return this;
        }

        public ExtAttachment.Builder remoteId(String remoteId) {
            this.remoteId = Objects.requireNonNull(remoteId);
            return this;
        }

        public ExtAttachment.Builder hash(String hash) {
            this.hash = Objects.requireNonNull(hash);
            return this;
        }

        /**
         * Null is rejected here, but build copies the field as is, so leaving the title unset
         * yields a null title.
         */
        public ExtAttachment.Builder title(String title) {
            this.title = Objects.requireNonNull(title);
            return this;
        }

        public ExtAttachment.Builder isSynced(boolean isSynced) {
            this.isSynced = Objects.requireNonNull(isSynced);
            return this;
        }

        public ExtAttachment.Builder syncErrorMessage(String syncErrorMessage) {
            this.syncErrorMessage = Objects.requireNonNull(syncErrorMessage);
            return this;
        }

        /**
         * Fields are copied before the checks, but an exception discards the entity before any
         * event is registered. For example, isSynced false with a null message gives false != true
         * and throws, and isSynced true with a message gives true != false and throws. isSynced
         * true also needs a remoteId.
         */
        public ExtAttachment build(ICause cause, Clock clock) {
            ExtAttachment extAttachment = new ExtAttachment();
            extAttachment.isNew = true;
            extAttachment.id = UUID.randomUUID();
            extAttachment.project = Objects.requireNonNull(this.project);
            extAttachment.associationUri = Objects.requireNonNull(this.associationUri);
            extAttachment.modelId = Objects.requireNonNull(this.modelId);
            extAttachment.objectId = Objects.requireNonNull(this.objectId);
            extAttachment.remoteId = this.remoteId;
            extAttachment.hash = Objects.requireNonNull(this.hash);
            extAttachment.title = this.title;
            extAttachment.isSynced = this.isSynced;
            extAttachment.syncErrorMessage = this.syncErrorMessage;
            if (this.isSynced != (this.syncErrorMessage == null)) {
                throw new IllegalArgumentException("syncErrorMessage must be non-null if and only if isSynced is false.");
            }
            if (this.remoteId == null && this.isSynced) {
                throw new IllegalArgumentException("remoteId cannot be null if isSynced is true.");
            }
            // createdOn and lastModifiedOn share one instant from the given clock, and createdBy
            // and lastModifiedBy share one account.
            var now = Instant.now(clock);
            extAttachment.createdOn = now;
            extAttachment.lastModifiedOn = now;

            var account = AccountIdProvider.getCurrentAccount();
            extAttachment.createdBy = account;
            extAttachment.lastModifiedBy = account;

            // Held on the entity and published only when the aggregate is saved through a Spring
            // Data repository.
            extAttachment.registerEvent(new ExtAttachmentCreatedEvent(UUID.randomUUID(), now, cause, extAttachment));
            return extAttachment;
        }
    }
}
