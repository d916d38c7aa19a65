/*
 * Models one remote artifact of an external attachment: its URL, a sync status with an optional
 * error message, and who created and last changed it. Builder makes a new artifact with a fresh
 * id. The class has no setters, so status changes go through CopyBuilder, which keeps an existing
 * artifact's id, URL and creation fields and sets a new sync outcome. This type registers no
 * domain events.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

public class ExtAttachmentArtifact {

    /**
     * The statuses run from 0 to 2, and syncError and buildWithSyncError reject any other int with
     * an IllegalArgumentException that carries no message.
     */
    public static final int STATUS_OK = 0;

    public static final int STATUS_CREATION_FAILED = 1;

    public static final int STATUS_DELETION_FAILED = 2;

    @Id
    private UUID id;

    private String remoteUrl;

    private int syncStatus;

    private String syncErrorMessage;

    private Instant createdOn;

    private AggregateReference<Account, UUID> createdBy;

    private Instant lastModifiedOn;

    private AggregateReference<Account, UUID> lastModifiedBy;

    public UUID getId() {
        return this.id;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public String getSyncErrorMessage() {
        return syncErrorMessage;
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
     * Only STATUS_CREATION_FAILED gives false, so an artifact whose deletion failed still counts
     * as existing remotely.
     */
    public boolean existsRemotely() {
        return this.syncStatus != STATUS_CREATION_FAILED;
    }

    @Override
    public String toString() {
        return String.format("ExtAttachmentArtifact[id = %s, remoteUrl = %s, syncStatus = %d, syncErrorMessage = %s]",
                this.id, this.remoteUrl, this.syncStatus, this.syncErrorMessage);
    }

    public static ExtAttachmentArtifact.Builder newExtAttachmentArtifact() {
        return new Builder();
    }

    public static ExtAttachmentArtifact.CopyBuilder newCopy(ExtAttachmentArtifact toCopy) {
        return new CopyBuilder(toCopy);
    }

    public static final class Builder {
        private String remoteUrl;

        /**
         * Stays 0 (STATUS_OK) with a null message unless syncError is called.
         */
        private int syncStatus;

        private String syncErrorMessage;

        public ExtAttachmentArtifact.Builder remoteUrl(String remoteUrl) {
            this.remoteUrl = Objects.requireNonNull(remoteUrl);
            return this;
        }

        /**
         * The message is not checked, so it may be null even with a failure status.
         */
        public ExtAttachmentArtifact.Builder syncError(int syncStatus, String syncErrorMessage) {
            if (syncStatus < STATUS_OK || syncStatus > STATUS_DELETION_FAILED) {
                throw new IllegalArgumentException();
            }
            this.syncStatus = syncStatus;
            this.syncErrorMessage = syncErrorMessage;
            return this;
        }

        /**
         * Each build gets a fresh id and uses one instant and one account for both the created and
         * the last-modified fields.
         */
        public ExtAttachmentArtifact build() {
            var extAttachmentArtifact = new ExtAttachmentArtifact();
            var now = Instant.now();
            var account = AccountIdProvider.getCurrentAccount();

            extAttachmentArtifact.id = UUID.randomUUID();
            extAttachmentArtifact.remoteUrl = Objects.requireNonNull(this.remoteUrl);
            extAttachmentArtifact.syncStatus = this.syncStatus;
            extAttachmentArtifact.syncErrorMessage = this.syncErrorMessage;

            extAttachmentArtifact.createdOn = now;
            extAttachmentArtifact.createdBy = account;
            extAttachmentArtifact.lastModifiedOn = now;
            extAttachmentArtifact.lastModifiedBy = account;
            return extAttachmentArtifact;
        }
    }

    public static final class CopyBuilder {
        private final ExtAttachmentArtifact copy;

        /**
         * Sync status and message are not copied, so they start at STATUS_OK and null until a
         * build method sets them.
         */
        private CopyBuilder(ExtAttachmentArtifact toCopy) {
            this.copy = new ExtAttachmentArtifact();
            this.copy.createdBy = toCopy.createdBy;
            this.copy.createdOn = toCopy.createdOn;
            this.copy.id = toCopy.id;
            this.copy.lastModifiedBy = toCopy.lastModifiedBy;
            this.copy.lastModifiedOn = toCopy.lastModifiedOn;
            this.copy.remoteUrl = toCopy.remoteUrl;
        }

        /**
         * Stamps the current account and time on top of the copied fields. Every call returns the
         * same object, so a second call on one CopyBuilder also changes the first result.
         */
        public ExtAttachmentArtifact buildWithSyncError(int syncStatus, String syncErrorMessage) {
            if (syncStatus < STATUS_OK || syncStatus > STATUS_DELETION_FAILED) {
                throw new IllegalArgumentException();
            }
            var account = AccountIdProvider.getCurrentAccount();
            this.copy.syncStatus = syncStatus;
            this.copy.syncErrorMessage = syncErrorMessage;
            this.copy.lastModifiedBy = account;
            this.copy.lastModifiedOn = Instant.now();
            return this.copy;
        }

        /**
         * Returns the copy with STATUS_OK and a null message, because the constructor left both
         * unset; this clears any earlier error.
         */
        public ExtAttachmentArtifact buildWithSyncSuccess() {
            var account = AccountIdProvider.getCurrentAccount();
            this.copy.lastModifiedBy = account;
            this.copy.lastModifiedOn = Instant.now();
            return this.copy;
        }
    }
}
