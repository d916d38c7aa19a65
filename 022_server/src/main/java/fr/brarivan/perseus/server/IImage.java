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

	int getWidth();

	void setWidth(final int width);

	int getHeight();

	void setHeight(final int height);
}
