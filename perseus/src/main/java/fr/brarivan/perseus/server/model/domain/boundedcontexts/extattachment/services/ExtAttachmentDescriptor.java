/*
 * Holds a read-only snapshot of an external attachment: its id, owning model, target object
 * identity, display data, remote URL and sync outcome. Instances are made only through the nested
 * Builder returned by newAttachmentDescriptor(). Its chained setters collect the values, and
 * build() copies them into a new descriptor, which offers getters but no setters.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import java.util.Objects;
import java.util.UUID;

public class ExtAttachmentDescriptor {

    private UUID id;

    private long modelId;

    private String objectId;

    private String objectLabel;

    private String objectTypeName;

    private String objectIconURL;

    private String remoteUrl;

    private boolean isSynced;

    private String syncErrorMessage;

    public static Builder newAttachmentDescriptor() {
        return new Builder();
    }

    public UUID getId() {
        return id;
    }

    public long getModelId() {
        return modelId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectLabel() {
        return objectLabel;
    }

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public String getObjectIconURL() {
        return objectIconURL;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public String getSyncErrorMessage() {
        return syncErrorMessage;
    }

    /**
     * Values may be set in any order. Fields left unset keep their Java defaults (null, 0, false)
     * until build() copies them.
     */
    public static final class Builder {
        private UUID id;

        private long modelId;

        private boolean isSynced;

        private String objectId;

        private String objectLabel;

        private String objectTypeName;

        private String objectIconURL;

        private String remoteUrl;

        private String syncErrorMessage;

        public Builder id(UUID id) {
            this.id = Objects.requireNonNull(id);
            return this;
        }

        public Builder modelId(long modelId) {
            this.modelId = modelId;
            // Any value of 0 or below, for example -1, is rejected with IllegalArgumentException.
            if (modelId <= 0) {
                throw new IllegalArgumentException("modelId must be > 0.");
            }
            return this;
        }

        public Builder objectId(String objectId) {
            this.objectId = Objects.requireNonNull(objectId);
            return this;
        }

        /**
         * Label, type name and icon URL reject null here, but build() does not require them, so a
         * descriptor whose builder never called these setters holds null for them.
         */
        public Builder objectLabel(String objectLabel) {
            this.objectLabel = Objects.requireNonNull(objectLabel);
            return this;
        }

        public Builder objectTypeName(String objectTypeName) {
            this.objectTypeName = Objects.requireNonNull(objectTypeName);
            return this;
        }

        public Builder objectIconURL(String objectIconURL) {
            this.objectIconURL = Objects.requireNonNull(objectIconURL);
            return this;
        }

        /**
         * Null is accepted here and not checked in build(), so the descriptor may carry a null
         * remote URL.
         */
        public Builder remoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
            return this;
        }

        public Builder isSynced(boolean isSynced) {
            this.isSynced = Objects.requireNonNull(isSynced);
            return this;
        }

        public Builder syncErrorMessage(String syncErrorMessage) {
            this.syncErrorMessage = syncErrorMessage;
            return this;
        }

        /**
         * Fails with NullPointerException when id or objectId was never set. If its setter was
         * never called, modelId is 0, because the primitive default is copied as is.
         */
        public ExtAttachmentDescriptor build() {
            ExtAttachmentDescriptor descriptor = new ExtAttachmentDescriptor();
            descriptor.id = Objects.requireNonNull(this.id);
            descriptor.modelId = Objects.requireNonNull(this.modelId);
            descriptor.isSynced = Objects.requireNonNull(this.isSynced);
            descriptor.objectId = Objects.requireNonNull(this.objectId);
            descriptor.objectLabel = this.objectLabel;
            descriptor.objectTypeName = this.objectTypeName;
            descriptor.objectIconURL = this.objectIconURL;
            descriptor.remoteUrl = this.remoteUrl;
            descriptor.syncErrorMessage = this.syncErrorMessage;
            return descriptor;
        }
    }
}
