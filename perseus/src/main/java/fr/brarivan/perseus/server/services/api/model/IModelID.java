/*
 * Identifies a model by project id and numeric model id; forObject adds an object id to both to
 * build a BasicModelObjectID.
 */
package fr.brarivan.perseus.server.services.api.model;

import fr.brarivan.perseus.server.services.api.modelobject.BasicModelObjectID;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

/**
 * Represents the unique identifier of a Model.
 */
public interface IModelID {

	String getProjectId();
	
	long getModelId();
	
	default IModelObjectID forObject(String objectId) {
		return new BasicModelObjectID(getProjectId(), getModelId(), objectId);
	}
}
