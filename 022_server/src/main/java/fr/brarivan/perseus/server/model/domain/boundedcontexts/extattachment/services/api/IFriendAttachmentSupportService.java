package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.Optional;

public interface IFriendAttachmentSupportService {
	
	/**
	 * Empty when no support exists for the friend.
	 */
	Optional<IFriendAttachmentSupport> findAttachmentSupport(IOAuthFriend oauthFriend);
	
	/**
	 * Looks support up by target type; empty when none matches.
	 */
	Optional<IFriendAttachmentSupport> findAttachmentSupport(String targetType);
	
}
