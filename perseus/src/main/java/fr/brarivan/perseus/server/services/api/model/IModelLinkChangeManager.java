/*
 * Applies the link changes carried by a model save input and returns a payload.
 */
package fr.brarivan.perseus.server.services.api.model;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IModelLinkChangeManager {

	IPayload applyLinkChanges(ModelSaveInput modelSave);
	
}
