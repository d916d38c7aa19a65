/*
 * Pairs an OAuth friend with per-representation association URLs and a factory making
 * synchronizers for a URI.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.net.URI;

public interface IFriendAttachmentSupport {
	
	IOAuthFriend getFriend();

	String getAssociationURL(String representationId);
	
	IExtAttachmentSynchronizer newSynchronizer(URI uri);
}
