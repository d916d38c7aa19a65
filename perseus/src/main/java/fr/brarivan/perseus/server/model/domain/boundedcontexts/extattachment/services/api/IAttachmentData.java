/*
 * Describes attachment content as a hash, title, bytes and MIME type, and offers two adapters that
 * present an image or an image DTO under a caller-chosen title. Each adapter stores only the title
 * itself and forwards hash, data and MIME type to the wrapped image on every call.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.dto.model.ImageDTO;

import java.util.Objects;

public interface IAttachmentData {
	String getHash();
	String getTitle();
	byte[] getData();
	String getMimeType();
	
	/**
	 * Image and title must both be non-null; the adapter constructor throws NullPointerException
	 * otherwise.
	 */
	static IAttachmentData adapt(IImage image, String title) {
		return new ImageDiagramAttachmentAdapter(image, title);
	}
	
	static IAttachmentData adapt(ImageDTO image, String title) {
		return new ImageDtoDiagramAttachmentAdapter(image, title);
	}
	
	/**
	 * The private constructor means instances come only from adapt.
	 */
	static final class ImageDiagramAttachmentAdapter implements IAttachmentData {

		private final IImage image;
		private final String title;
		
		private ImageDiagramAttachmentAdapter(IImage image, String title) {
			this.image = Objects.requireNonNull(image);
			this.title = Objects.requireNonNull(title);
		}
		
		@Override
		public String getHash() {
			return image.getHash();
		}
		
		@Override
		public String getTitle() {
			return title;
		}
		
		@Override
		public byte[] getData() {
			// Returns whatever array the image returns, on each call.
			return image.getData();
		}
		
		@Override
		public String getMimeType() {
			return image.getMimeType();
		}
	}
	
	/**
	 * Mirrors the image adapter for the DTO, again obtainable only through adapt.
	 */
	static final class ImageDtoDiagramAttachmentAdapter implements IAttachmentData {

		private final ImageDTO image;
		private final String title;
		
		private ImageDtoDiagramAttachmentAdapter(ImageDTO image, String title) {
			this.image = Objects.requireNonNull(image);
			this.title = Objects.requireNonNull(title);
		}
		
		@Override
		public String getHash() {
			return image.getHash();
		}
		
		@Override
		public String getTitle() {
			return title;
		}
		
		@Override
		public byte[] getData() {
			return image.getData();
		}
		
		@Override
		public String getMimeType() {
			return image.getMimeType();
		}
	}
}
