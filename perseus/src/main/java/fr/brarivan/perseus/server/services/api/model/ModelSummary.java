/*
 * Summarises a model for Sirius representations: uid, project id, an existence flag, name,
 * description and image URL. Instances come only from the nested builder, which takes the
 * existence flag up front and the other fields through chained setters. The uid doubles as the
 * representation id and, parsed as a number, feeds the target object id. The description id is a
 * constant derived from the class name, so it is the same for every summary. Equality and hashing
 * cover all six fields.
 */
package fr.brarivan.perseus.server.services.api.model;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.representations.IRepresentation;

public final class ModelSummary implements IRepresentation {

	private String uid;
	private String projectId;
	private boolean exists;
	private String name;
	private String description;
	private String imageURL;
	
	/**
	 * Private, so building goes through builder(exists); the fields are never reassigned
	 * afterwards.
	 */
	private ModelSummary(String uid, String projectId, boolean exists, String name, String description, String imageURL) {
		this.uid = uid;
		this.projectId = projectId;
		this.exists = exists;
		this.name = name;
		this.description = description;
		this.imageURL = imageURL;
	}
	
	public static ModelSummaryBuilder builder(boolean exists) {
		return new ModelSummaryBuilder(exists);
	}
	
	public String getUid() {
		return uid;
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getId() {
		return uid;
	}
	
	@Override
	public String getTargetObjectId() {
		// Long.valueOf parses uid as a decimal long, so a null or non-numeric uid throws
		// NumberFormatException here.
		return PerseusRepresentationUtils.toModelRepId(Long.valueOf(this.uid));
	}
	
	@Override
	public String getDescriptionId() {
		// A name-based UUID of the class name, so every ModelSummary reports the same description
		// id, and it does not change between runs.
		return UUID.nameUUIDFromBytes(ModelSummary.class.getName().getBytes(StandardCharsets.UTF_8)).toString();
	}

	@Override
	public String getKind() {
		return null;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	
	public boolean getExists() {
		return exists;
	}
	
	@Override
	public String toString() {
		return String.format("{uid: %s, projectId: %s, exists: %s, name: %s, description: %s, imageURL: %s}", uid, projectId, exists, name, description, imageURL);
	}
	
	/**
	 * Only uid and projectId reject null; name, description and imageURL may be null. build() does
	 * not check that uid and projectId were set, so unset ones stay null.
	 */
	public static final class ModelSummaryBuilder {
		
		private String uid;
		private String projectId;
		private boolean exists;
		private String name;
		private String description;
		private String imageURL;
		
		private ModelSummaryBuilder(boolean exists) {
			this.exists = exists;
		}

		public ModelSummaryBuilder setUid(String someUid) {
			this.uid = Objects.requireNonNull(someUid);
			return this;
		}

		public ModelSummaryBuilder setProjectId(String someProjectId) {
			this.projectId = Objects.requireNonNull(someProjectId);
			return this;
		}

		public ModelSummaryBuilder setName(String someName) {
			this.name = someName;
			return this;
		}

		public ModelSummaryBuilder setDescription(String someDescription) {
			this.description = someDescription;
			return this;
		}

		public ModelSummaryBuilder setImageURL(String someImageURL) {
			this.imageURL = someImageURL;
			return this;
		}
		
		public ModelSummary build() {
			return new ModelSummary(uid, projectId, exists, name, description, imageURL);
		}
	}

	/**
	 * Uses the same six fields as equals, so equal summaries share a hash code.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(description, exists, imageURL, name, projectId, uid);
	}

	/**
	 * Two summaries are equal only when every field matches, including exists; a subclass instance
	 * never equals a ModelSummary.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelSummary other = (ModelSummary) obj;
		return Objects.equals(description, other.description) && exists == other.exists && Objects.equals(imageURL, other.imageURL)
				&& Objects.equals(name, other.name) && Objects.equals(projectId, other.projectId) && Objects.equals(uid, other.uid);
	}
	
}
