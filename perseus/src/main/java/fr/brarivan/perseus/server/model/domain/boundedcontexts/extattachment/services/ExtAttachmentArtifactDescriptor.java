/*
 * Read-only view of one artifact linked to an attachment, holding its remote URL and title, a sync
 * status and an error message. The class exposes only getters, so its fields are filled through
 * the nested Builder.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import java.util.Objects;
import java.util.UUID;

public class ExtAttachmentArtifactDescriptor {
	private UUID id;

	private ExtAttachmentDescriptor attachment;

	private String remoteUrl;

	private String remoteTitle;

	/**
	 * A plain int, so it reads 0 when the builder's syncStatus was never called.
	 */
	private int syncStatus;

	private String syncErrorMessage;

	public static Builder newAttachmentArtifactDescriptor() {
		return new Builder();
	}

	public UUID getId() {
		return id;
	}

	public ExtAttachmentDescriptor getAttachment() {
		return attachment;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}
	
	public String getRemoteTitle() {
		return remoteTitle;
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public String getSyncErrorMessage() {
		return syncErrorMessage;
	}


	public static final class Builder {
		private UUID id;

		private ExtAttachmentDescriptor attachment;

		private String remoteUrl;
		
		private String remoteTitle;

		private int syncStatus;

		private String syncErrorMessage;

		public Builder id(UUID id) {
			this.id = Objects.requireNonNull(id);
			return this;
		}

		public Builder attachment(ExtAttachmentDescriptor attachment) {
			this.attachment = Objects.requireNonNull(attachment);
			return this;
		}

		public Builder remoteUrl(String remoteUrl) {
			this.remoteUrl = Objects.requireNonNull(remoteUrl);
			return this;
		}
		
		public Builder remoteTitle(String remoteTitle) {
			this.remoteTitle = Objects.requireNonNull(remoteTitle);
			return this;
		}

		public Builder syncStatus(int syncStatus) {
			this.syncStatus = Objects.requireNonNull(syncStatus);
			return this;
		}

		/**
		 * Unlike the other setters this one accepts null, so an artifact can carry no error
		 * message.
		 */
		public Builder syncErrorMessage(String syncErrorMessage) {
			this.syncErrorMessage = syncErrorMessage;
			return this;
		}

		/**
		 * Copies the builder's fields as they stand without checking that any were set; unset
		 * references stay null and syncStatus stays 0. Each call returns a new descriptor, so one
		 * builder can produce several.
		 */
		public ExtAttachmentArtifactDescriptor build() {
			ExtAttachmentArtifactDescriptor descriptor = new ExtAttachmentArtifactDescriptor();
			descriptor.id = this.id;
			descriptor.attachment = this.attachment;
			descriptor.syncStatus = Objects.requireNonNull(this.syncStatus);
			descriptor.syncErrorMessage = this.syncErrorMessage;
			descriptor.remoteUrl = this.remoteUrl;
			descriptor.remoteTitle = this.remoteTitle;

			return descriptor;
		}

	}
}
