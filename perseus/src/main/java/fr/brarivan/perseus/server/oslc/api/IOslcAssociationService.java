package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oslc.api.graphql.CreateOslcAssociationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.DeleteOslcAssociationInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsInput;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDTO;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IOslcAssociationService {

	/**
	 * Get the OSLC Association Descriptor available for the project.
	 *
	 * @param projectAlias The project alias for which we want the descriptor.
	 * @return A list of OCLS Association descriptor available
	 */
	List<OslcAssociationDescriptorDTO> getOslcAssociationDescriptors(String projectAlias);

	/**
	 * Get the OSLC Association latest version of a project for this user.
	 *
	 * @param projectAlias The project for which we want the associations
	 * @return A list of OCLS Association
	 */
	List<OslcAssociationDTO> getOslcAssociations(String projectAlias) throws AuthenticationRequired;

	/**
	 * The create, delete and update operations report their outcome through the payload rather
	 * than by throwing.
	 */
	IPayload createAssociation(CreateOslcAssociationInput input);

	IPayload deleteAssociation(DeleteOslcAssociationInput input);

	IPayload updateAssociationOptions(UpdateOslcAssociationOptionsInput input);

	/**
	 * Fetch an association from database.
	 *
	 * @param oslcAssociationId The ID of the association to fetch
	 * @return An empty Optional if not found
	 */
	Optional<OslcAssociationDescriptorDTO> findAssociation(UUID oslcAssociationId);

	/**
	 * Generate the default options for an Association.
	 *
	 * @param projectAlias The project for which we want the default options
	 * @return a json string with default options
	 */
	OslcAssociationOptions createDefaultOptions(String projectAlias);

	/**
	 *
	 * @param oslcAssociationId The ID of the association for which we want the custom options
	 * @return An empty Optional if not found
	 * @throws IOException 
	 */
	Optional<OslcAssociationOptions> getOslcAssociationOptions(UUID oslcAssociationId)
			throws IOException;

	/**
	 * Stores a custom option value for one service provider of the association; throws on I/O
	 * failure while saving.
	 */
	void saveOslcAssociationCustomOption(UUID associationId, String serviceProviderUrl, String value)
			throws IOException;

}
