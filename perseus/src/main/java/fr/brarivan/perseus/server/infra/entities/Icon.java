/*
 * Plain holder of an icon's bytes, MIME type and size, keyed by content hash. Unlike the mutable
 * entities, it has no entity base class and no brandNew flag.
 */
package fr.brarivan.perseus.server.infra.entities;

import fr.brarivan.perseus.server.IIcon;

/**
 * An icon (table icons), identified by the hash of its content.
 */
public class Icon implements IIcon {

	private String hash;
	private byte[] data;
	private String mimeType;
	private int width;
	private int height;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * The array is returned as stored, so callers share it with this object.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}
