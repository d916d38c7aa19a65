package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents the state of an attachment for a model object.
 * This is an immutable object (Record) containing an optional {@link AttachmentDTO}.
 * It provides a builder to construct the state step-by-step.
 *
 */
public record ModelObjectAttachmentState(Optional<AttachmentDTO> attachment) {

	/**
	 * Constructs a new ModelObjectAttachmentState.
	 *
	 * @param attachment The optional attachment data.
	 */
	public ModelObjectAttachmentState(Optional<AttachmentDTO> attachment) {
		// The Optional must not be null; an absent attachment is represented by Optional.empty().
		this.attachment = Objects.requireNonNull(attachment);
	}

	/**
	 * Creates a new builder for ModelObjectAttachmentState.
	 *
	 * @return The builder instance.
	 */
	public static Builder newAttachmentState() {
		return new Builder();
	}

	/**
	 * Builder class for {@link ModelObjectAttachmentState}.
	 */
	public static final class Builder {

		/** The internal builder for AttachmentDTO. */
		private AttachmentDTO.Builder attachmentBuilder = AttachmentDTO.newAttachment();

		/** Flag indicating if the attachment is marked for deletion. */
		private boolean isDeleted;

		/**
		 * Private constructor.
		 */
		private Builder() {
		}

		/**
		 * Sets the name of the attachment.
		 *
		 * @param name The name.
		 * @return The builder instance.
		 */
		public Builder name(String name) {
			this.attachmentBuilder.name(name);
			return this;
		}

		/**
		 * Sets whether the attachment is deleted.
		 *
		 * @param isDeleted True if deleted, false otherwise.
		 * @return The builder instance.
		 */
		public Builder isDeleted(boolean isDeleted) {
			this.isDeleted = isDeleted;
			return this;
		}

		/**
		 * Sets the image hash (data hash) of the attachment.
		 *
		 * @param dataHash The data hash.
		 * @return The builder instance.
		 */
		public Builder imageHash(String dataHash) {
			this.attachmentBuilder.dataHash(dataHash);
			return this;
		}

		/**
		 * Adds a link to an artifact.
		 *
		 * @param assocUri    The association URI.
		 * @param artifactUrl The artifact URL.
		 * @return The builder instance.
		 */
		public Builder linkToArtifact(String assocUri, String artifactUrl) {
			this.attachmentBuilder.linkToArtifact(assocUri, artifactUrl);
			return this;
		}

		/**
		 * Builds the ModelObjectAttachmentState.
		 *
		 * @return The constructed state.
		 */
		public ModelObjectAttachmentState build() {
			// A deleted state discards every other value that was set on the builder and yields an
			// empty attachment.
			if (this.isDeleted) {
				return new ModelObjectAttachmentState(Optional.empty());
			} else {
				// Each build call builds the underlying attachment builder again, so every call
				// reflects all values set up to that point.
				return new ModelObjectAttachmentState(Optional.of(this.attachmentBuilder.build()));
			}
		}
	}

}
