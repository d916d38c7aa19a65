package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.dto.OslcAssociationMessageDTO;

import java.util.List;
import java.util.UUID;

/**
 * Search messages of OSLC associations.
 *
 */
public interface IOslcAssociationMessageSearchService {
	/**
	 * Return the list of messages of an OSLC association.
	 *
	 * @param oslcAssociationId
	 *            the association ID
	 * @return list of messages for the association
	 */
	List<OslcAssociationMessageDTO> getMessages(UUID oslcAssociationId);
}
