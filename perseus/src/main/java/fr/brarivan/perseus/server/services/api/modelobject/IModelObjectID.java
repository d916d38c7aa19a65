package fr.brarivan.perseus.server.services.api.modelobject;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Unique identifier for a model object.
 * <p>
 * This identifier provides a container-independent way to identify a model
 * object.
 */
public interface IModelObjectID {

	/**
	 * The ID of the project providing the model object.
	 */
	String getProjectId();

	/**
	 * The ID of the model containing the model object.
	 */
	long getModelId();

	/**
	 * The ID of the model object represented by this object.
	 */
	String getObjectId();

	/**
	 * Returns a new {@link IModelObjectID} referencing an object located in
	 * the same model as the one referenced by this {@link IModelObjectID}.
	 * <p>
	 * This method provides an easy way to create sibling objects when needed.<br>
	 * Note: this method assumes that <code>objectUid</code> is the UID of an
	 * object contained in the model referenced by this {@link IModelObjectID}.
	 * It may not work as expected if that is not the case.
	 * </p>
	 * 
	 * @param objectUid
	 *            the UID of the object.
	 * @return the new {@link IModelObjectID}.
	 */
	@JsonIgnore
	public default IModelObjectID forObjectInSameModel(String objectUid) {
		// Copies project and model IDs from this ID; a null objectUid makes the constructor throw.
		return new BasicModelObjectID(getProjectId(), getModelId(), objectUid);
	}

}
