package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Create OSLC association from a creation input.
 *
 * @see CreateOslcAssociationInput
 */
public interface IOslcAssociationCreationService {
	/**
	 * Returns a payload rather than throwing, so callers inspect it for success or error.
	 */
	IPayload createAssociation(CreateOslcAssociationInput input);
}
