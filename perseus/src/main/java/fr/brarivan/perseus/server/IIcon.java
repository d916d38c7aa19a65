/*
 * Entity contract for a stored icon: raw image bytes with their MIME type and pixel width and
 * height, plus a hash string.
 */
package fr.brarivan.perseus.server;

/**
 * This interface describes entities stocking API icons
 */
public interface IIcon {

	String getHash();

	void setHash(final String hash);

	byte[] getData();

	void setData(final byte[] data);

	String getMimeType();

	void setMimeType(final String mimeType);

	int getWidth();

	void setWidth(final int width);

	int getHeight();

	void setHeight(final int height);
}
