package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationInput;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.events.ICause;

/**
 * Service to delete OSLC Association.
 *
 */
public interface IOslcAssociationDeletionService {
	/**
	 * Delete OSLC association with a deletion input.
	 *
	 * @see DeleteOslcAssociationInput
	 */
	IPayload deleteAssociation(DeleteOslcAssociationInput input);

	/**
	 * Delete all OSLC associations of a project.
	 *
	 * <div>
	 * <b>This method SHALL only be used for cleaning purpose.</b>
	 * </div>
	 *
	 * @param projectId
	 *            the project ID
	 * @param cause
	 *            the cause of the deletion.
	 */
	void uncheckedDeleteAssociationsByProjectId(String projectId, ICause cause);
}
