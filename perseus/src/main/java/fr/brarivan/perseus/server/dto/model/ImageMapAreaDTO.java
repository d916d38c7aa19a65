package fr.brarivan.perseus.server.dto.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * One clickable area of a diagram image: its shape, its coordinates (as in an HTML image map) and the
 * URIs of the model objects it shows.
 */
public class ImageMapAreaDTO {

	public enum Shape {
		RECT, CIRCLE, POLY
	}

	private Shape shape;
	private int[] coords;
	private List<URI> uris;

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	public int[] getCoords() {
		return coords;
	}

	public void setCoords(int[] coords) {
		this.coords = coords;
	}

	public List<URI> getUris() {
		if (this.uris == null) {
			this.uris = new ArrayList<>();
		}
		return uris;
	}

	public void setUris(List<URI> uris) {
		this.uris = uris;
	}

}
