/*
 * Holds a fixed description of a diagram image: its URL, pixel width and height, and a list of
 * image-map areas, with equality over all four fields. The nested builder collects these values
 * through chained setters, and build hands them to the constructor, where the null check on the
 * URL takes effect.
 */
package fr.brarivan.perseus.server.services.api.modelobject;

import fr.brarivan.perseus.server.dto.model.ImageMapAreaDTO;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ModelDiagram {

	private final String imageURL;

	private final int width;

	private final int height;

	private final List<ImageMapAreaDTO> imageMap;

	/**
	 * The list is kept as given; passing null here directly would make getImageMap throw
	 * NullPointerException, a case build avoids by substituting an empty list.
	 */
	public ModelDiagram(String imageURL, int width, int height, List<ImageMapAreaDTO> imageMap) {
		this.imageURL = Objects.requireNonNull(imageURL);
		this.width = width;
		this.height = height;
		this.imageMap = imageMap;
	}

	public String getImageURL() {
		return imageURL;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns a read-only view, so changes made through the original list reference still show
	 * through.
	 */
	public List<ImageMapAreaDTO> getImageMap() {
		return Collections.unmodifiableList(imageMap);
	}

	@Override
	public int hashCode() {
		return Objects.hash(height, imageMap, imageURL, width);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelDiagram other = (ModelDiagram) obj;
		return height == other.height && Objects.equals(imageMap, other.imageMap)
				&& Objects.equals(imageURL, other.imageURL) && width == other.width;
	}

	@Override
	public String toString() {
		return String.format("{imageURL: %s, width: %d, heght: %d, imageMap: %s}", imageURL, width, height, imageMap);
	}

	public static class ModelDiagramDTOBuilder {

		private String imageURL;

		/**
		 * Width and height remain -1 when their setters are never called.
		 */
		private int width = -1;

		private int height = -1;

		private List<ImageMapAreaDTO> imageMap;

		public ModelDiagramDTOBuilder setImageURL(String someImageURL) {
			this.imageURL = Objects.requireNonNull(someImageURL);
			return this;
		}

		public ModelDiagramDTOBuilder setWidth(int someWidth) {
			this.width = someWidth;
			return this;
		}

		public ModelDiagramDTOBuilder setHeight(int someHeight) {
			this.height = someHeight;
			return this;
		}

		/**
		 * A list like [a, null] is rejected with IllegalArgumentException, while a null list is
		 * accepted and becomes empty at build.
		 */
		public ModelDiagramDTOBuilder setImageMap(List<ImageMapAreaDTO> someImageMap) {
			this.imageMap = someImageMap;
			// VALIDATE: Ensure there is no null values in the list.
			if (someImageMap != null && someImageMap.stream().anyMatch(Objects::isNull)) {
				throw new IllegalArgumentException("The list must not contain null values.");
			}
			return this;
		}

		public static ModelDiagramDTOBuilder create() {
			return new ModelDiagramDTOBuilder();
		}

		/**
		 * Throws NullPointerException if setImageURL was never called.
		 */
		public ModelDiagram build() {
			return new ModelDiagram(imageURL, width, height,
					Optional.ofNullable(imageMap).orElse(Collections.emptyList()));
		}

	}

}
