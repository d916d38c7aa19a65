package fr.brarivan.perseus.server.oslc.api;

import java.util.UUID;

/**
 * Delete messages for OSLC associations.
 *
 */
public interface IOslcAssociationMessageDeletionService {

	/**
	 * Delete all messages of an OSLC association.
	 *
	 * @param oslcAssociationId
	 *            the association ID
	 */
	void deleteMessages(UUID oslcAssociationId);

	/**
	 * Delete a specific message from an OSLC association.
	 *
	 * @param oslcAssociationId
	 *            the association ID
	 * @param messageId
	 *            the message ID
	 */
	void deleteMessage(UUID oslcAssociationId, String messageId);

	/**
	 * Delete all messages of an OSLC association.
	 *
	 * <div>
	 * <b>This method SHALL only be used for cleaning purpose.</b>
	 * </div>
	 *
	 * @param oslcAssociationId
	 *            the association ID
	 */
	void uncheckedDeleteMessagesByAssociationId(UUID oslcAssociationId);

}
