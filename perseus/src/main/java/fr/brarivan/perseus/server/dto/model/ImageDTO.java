/*
 * Data holder for an image sent with a model: its raw bytes, MIME type, width, height and
 * clickable areas.
 */
package fr.brarivan.perseus.server.dto.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An image sent with a model (e.g. a diagram), identified by the hash of its content.
 */
public class ImageDTO {

	private String hash;
	/**
	 * The array is stored and returned as is, so the caller and this object share the same bytes.
	 */
	private byte[] data;
	private String mimeType;
	private int width;
	private int height;
	private List<ImageMapAreaDTO> imageMap;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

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

	public List<ImageMapAreaDTO> getImageMap() {
		// Created lazily so the getter never returns null and callers can add areas straight to
		// the list.
		if (this.imageMap == null) {
			this.imageMap = new ArrayList<>();
		}
		return imageMap;
	}

	public void setImageMap(List<ImageMapAreaDTO> imageMap) {
		this.imageMap = imageMap;
	}

}
