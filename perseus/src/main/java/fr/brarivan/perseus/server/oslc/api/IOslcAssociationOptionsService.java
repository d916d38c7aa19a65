package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateOslcAssociationOptionsInput;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The OSLC association option service.
 *
 */
public interface IOslcAssociationOptionsService {

	/**
	 * Create default OSLC association options.
	 *
	 * @param projectId
	 *            the project ID
	 * @return created OSLC association options
	 */
	OslcAssociationOptions createDefaultOptions(String projectId);

	/**
	 * Execute update OSLC association options request.
	 *
	 * @param input
	 *            the input of the request
	 * @return payload with updated association options details
	 */
	IPayload updateAssociationOptions(UpdateOslcAssociationOptionsInput input);

    /**
     * Lookup for the OSLC association options in a non-secure way.
     *
     * @param associationId the OSLC association ID
     * @return the options of the OSLC association, if any
     * @throws IOException if an IO error occurs
     */
    Optional<OslcAssociationOptions> uncheckedGetOslcAssociationOptions(UUID associationId) throws IOException;

	/**
	 * Save a custom option for a loose association.
	 *
	 * @param looseAssociationId
	 *            the ID of the loose association
	 * @param customOptionKey
	 *            the key of the custom option
	 * @param customOptionValue
	 *            the value of the custom option
	 * @throws IOException if an IO error occurs
	 */
	void saveOslcAssociationCustomOption(UUID looseAssociationId, String customOptionKey, Object customOptionValue) throws IOException;
}
