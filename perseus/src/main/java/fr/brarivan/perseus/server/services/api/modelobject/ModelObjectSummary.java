/*
 * Describes one model object as a read-only value: its uid, owning project and model, display
 * name, metaclass type, description, image URL and optional diagram. Instances come only from the
 * nested builder, whose chained setters fill fields that build passes straight to the private
 * constructor. Equality and hashing cover all eight fields, while getTargetObjectId combines the
 * model uid and object uid through a shared helper.
 */
package fr.brarivan.perseus.server.services.api.modelobject;

import fr.brarivan.perseus.server.common.representations.PerseusRepresentationUtils;
import fr.brarivan.perseus.server.meta.MetaclassQName;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.representations.IRepresentation;

public final class ModelObjectSummary implements IRepresentation {

	private final String uid;

	private final String projectId;

	private final long modelUid;

	private final String name;

	private final MetaclassQName type;

	private final String description;

	private final String imageURL;

	private final ModelDiagram objectDiagram;

	/**
	 * Only uid and projectId are checked here, so build fails with NullPointerException if either
	 * setter was skipped, while name, type, description, image URL and diagram may stay null.
	 */
	private ModelObjectSummary(String uid, String projectId, long modelUid, String name, MetaclassQName type,
			String description, String imageURL, ModelDiagram objectDiagram) {
		this.uid = Objects.requireNonNull(uid);
		this.projectId = Objects.requireNonNull(projectId);
		this.modelUid = Objects.requireNonNull(modelUid);
		this.name = name;
		this.type = type;
		this.description = description;
		this.imageURL = imageURL;
		this.objectDiagram = objectDiagram;
	}

	public static ModelObjectSummaryBuilder builder() {
		return new ModelObjectSummaryBuilder();
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Computed on each call from modelUid and uid rather than stored.
	 */
	public String getTargetObjectId() {
		return PerseusRepresentationUtils.toModelObjectRepId(modelUid, uid);
	}

	public String getProjectId() {
		return projectId;
	}

	public String getName() {
		return name;
	}

	public MetaclassQName getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getImageURL() {
		return imageURL;
	}

	public ModelDiagram getObjectDiagram() {
		return objectDiagram;
	}

	public String getId() {
		return getUid();
	}

	public long getModelUid() {
		return modelUid;
	}

	/**
	 * Returns a new random UUID on each call, so successive calls give different strings and the
	 * value takes no part in equals or hashCode.
	 */
	public String getDescriptionId() {
		return UUID.randomUUID().toString();
	}

	public String getKind() {
		return null; // FIXME: Create appropriate identification kind.
	}

	@Override
	public int hashCode() {
		return Objects.hash(description, imageURL, modelUid, name, objectDiagram, projectId, type, uid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelObjectSummary other = (ModelObjectSummary) obj;
		// modelUid is compared with ==, the other fields with Objects.equals, so two summaries
		// that both have a null name still match on that field.
		return Objects.equals(description, other.description) && Objects.equals(imageURL, other.imageURL)
				&& modelUid == other.modelUid && Objects.equals(name, other.name)
				&& Objects.equals(objectDiagram, other.objectDiagram) && Objects.equals(projectId, other.projectId)
				&& Objects.equals(type, other.type) && Objects.equals(uid, other.uid);
	}

	@Override
	public String toString() {
		return String.format(
				"{uid: %s, projectId: %s, modelId: %d, name: %s, type: %s, description: %s, imageURL: %s, objectDiagram: %s}",
				uid, projectId, modelUid, name, type, description, imageURL, objectDiagram);
	}

	public static final class ModelObjectSummaryBuilder {
		private String uid;
		private String projectId;
		/**
		 * Stays 0 when setModelUid is not called.
		 */
		private long modelUid;
		private String name;
		private MetaclassQName type;
		private String description;
		private String imageURL;
		private ModelDiagram objectDiagram;

		private ModelObjectSummaryBuilder() {
		}

		public ModelObjectSummaryBuilder setUid(String someUid) {
			this.uid = Objects.requireNonNull(someUid);
			return this;
		}

		public ModelObjectSummaryBuilder setProjectId(String someProjectId) {
			this.projectId = Objects.requireNonNull(someProjectId);
			return this;
		}

		public ModelObjectSummaryBuilder setModelUid(long modelUid) {
			this.modelUid = modelUid;
			return this;
		}

		public ModelObjectSummaryBuilder setName(String someName) {
			this.name = someName;
			return this;
		}

		public ModelObjectSummaryBuilder setDescription(String someDescription) {
			this.description = someDescription;
			return this;
		}

		/**
		 * The setters for type and image URL reject null, unlike those for name, description and
		 * diagram, yet those fields remain null if their setters are never called.
		 */
		public ModelObjectSummaryBuilder setType(MetaclassQName someType) {
			this.type = Objects.requireNonNull(someType);
			return this;
		}

		public ModelObjectSummaryBuilder setImageURL(String someImageURL) {
			this.imageURL = Objects.requireNonNull(someImageURL);
			return this;
		}

		public ModelObjectSummaryBuilder setObjectDiagram(ModelDiagram someObjectDiagram) {
			this.objectDiagram = someObjectDiagram;
			return this;
		}

		/**
		 * Each call creates a new summary from the current field values, so one builder can
		 * produce several summaries.
		 */
		public ModelObjectSummary build() {
			return new ModelObjectSummary(uid, projectId, modelUid, name, type, description, imageURL, objectDiagram);
		}

	}

}
