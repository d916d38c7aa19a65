/*
 * Declares one operation that attaches a message to an OSLC association.
 */
package fr.brarivan.perseus.server.oslc.api;

import java.util.UUID;

/**
 * Add messages for OSLC associations.
 *
 */
public interface IOslcAssociationMessageCreationService {
	void addMessage(UUID oslcAssociationId, String messageKind, String messageBody, String messageDetail);
}
