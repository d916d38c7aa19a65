package fr.brarivan.perseus.server;

/**
 * This interface describes entities stocking model diagrams
 */
public interface IImage {

	/**
	 * Key identifying a stored diagram image.
	 */
	String getHash();

	void setHash(final String hash);

	/**
	 * Identifier of the IModel this diagram belongs to.
	 */
	long getModelId();

	void setModelId(final long modelId);

	byte[] getData();

	void setData(final byte[] data);

	String getMimeType();

	void setMimeType(final String mimeType);

	/**
	 * @return whether the image has a MIME type ("type/subtype") to send it with
	 */
	default boolean hasKnownMimeType() {
		final String mimeType = getMimeType();
		return mimeType != null && mimeType.indexOf('/') > 0 && !mimeType.endsWith("/");
	}

	int getWidth();

	void setWidth(final int width);

	int getHeight();

	void setHeight(final int height);
}
