package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.function.Predicate;

/**
 * The predicate part decides whether this delegate can create support for a friend.
 */
public interface IFriendAttachmentSupportFactoryDelegate extends Predicate<IOAuthFriend> {
	IFriendAttachmentSupport create(IOAuthFriend oauthFriend);
}
