package fr.brarivan.perseus.server.services.api.modelobject;

import java.util.Objects;

/**
 * Basic implementation of {@link IModelObjectID}
 * 
 * @see IModelObjectID#forObjectInSameModel(String)
 */
public class BasicModelObjectID implements IModelObjectID {

	private final String projectId;
	private final long modelId;
	private final String objectId;

	/**
	 * @param projectId
	 *            the ID of the project providing the model object.
	 * @param modelId
	 *            the ID of the model containing the model object.
	 * @param objectId
	 *            the ID of the model object represented by this object.
	 * @see IModelObjectID
	 */
	public BasicModelObjectID(String projectId, long modelId, String objectId) {
		// Both string parts are required non-null at construction, so equals and hashCode below
		// never see a null field.
		this.projectId = Objects.requireNonNull(projectId);
		this.modelId = modelId;
		this.objectId = Objects.requireNonNull(objectId);
	}
	
	@Override
	public String getProjectId() {
		return projectId;
	}

	@Override
	public long getModelId() {
		return modelId;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Must stay consistent with equals: the same three fields feed both, so equal IDs always hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(modelId, objectId, projectId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses the exact class rather than instanceof, so a subclass or another IModelObjectID
		// implementation with the same values is never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		BasicModelObjectID other = (BasicModelObjectID) obj;
		return modelId == other.modelId && Objects.equals(objectId, other.objectId)
				&& Objects.equals(projectId, other.projectId);
	}
	
}
