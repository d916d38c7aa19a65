/*
 * Immutable reference to a model object for GraphQL, holding an id, title, metaclass qualified
 * name and image URL, all four rejected when null. The builder collects values one at a time and
 * leaves the full check to the canonical constructor called by build().
 */
package fr.brarivan.perseus.server.app.data;

import fr.brarivan.perseus.server.meta.MetaclassQName;

import java.util.Objects;

public record GQLModelObjectRef(
		String objectId,
		String title,
		MetaclassQName type,
		String imageURL) {

	public GQLModelObjectRef(String objectId, String title, fr.brarivan.perseus.server.meta.MetaclassQName type, String imageURL) {
		this.objectId = Objects.requireNonNull(objectId);
		this.title = Objects.requireNonNull(title);
		this.type = Objects.requireNonNull(type);
		this.imageURL = Objects.requireNonNull(imageURL);
	}

	public static GQLModelObjectRefBuilder builder() {
		return new GQLModelObjectRefBuilder();
	}

	public static final class GQLModelObjectRefBuilder {
		private String objectId;
		private String title;
		private fr.brarivan.perseus.server.meta.MetaclassQName type;
		private String imageURL;

		private GQLModelObjectRefBuilder() {
		}

		public GQLModelObjectRefBuilder setObjectId(String someId) {
			this.objectId = Objects.requireNonNull(someId);
			return this;
		}

		/**
		 * Unlike the other setters this one accepts null, so a null title only fails later, when
		 * build() is called.
		 */
		public GQLModelObjectRefBuilder setName(String someTitle) {
			this.title = someTitle;
			return this;
		}

		public GQLModelObjectRefBuilder setType(fr.brarivan.perseus.server.meta.MetaclassQName someType) {
			this.type = Objects.requireNonNull(someType);
			return this;
		}

		public GQLModelObjectRefBuilder setImageURL(String someImageURL) {
			this.imageURL = Objects.requireNonNull(someImageURL);
			return this;
		}

		/**
		 * Any setter never called leaves its field null, so build throws NullPointerException
		 * unless all four values were supplied.
		 */
		public GQLModelObjectRef build() {
			return new GQLModelObjectRef(objectId, title, type, imageURL);
		}
	}
}
