package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportFactoryDelegate;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Service implementation to find support for friend attachments.
 * It delegates the creation of attachment support to the first factory that accepts the OAuth friend.
 *
 */
@Service
public class FriendAttachmentSupportService implements IFriendAttachmentSupportService {

	/** List of factories capable of creating attachment support for different friends. */
	private final List<IFriendAttachmentSupportFactoryDelegate> delegates;

	/** Service to find OAuth friends. */
	private final IOAuthFriendService oauthFriendService;

	/**
	 * Constructs the service with dependencies.
	 *
	 * @param delegates           The list of factory delegates.
	 * @param oauthFriendService  The OAuth friend service.
	 */
	public FriendAttachmentSupportService(List<IFriendAttachmentSupportFactoryDelegate> delegates,
			IOAuthFriendService oauthFriendService) {
		this.delegates = Objects.requireNonNull(delegates);
		this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
	}

	/**
	 * @see fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService#findAttachmentSupport(fr.brarivan.perseus.server.oauth.entities.IOAuthFriend)
	 */
	@Override
	public Optional<IFriendAttachmentSupport> findAttachmentSupport(IOAuthFriend friend) {

		// Delegates are tried in list order and only the first one that accepts the friend is
		// used; when none accepts, the result is empty.
		return delegates.stream().filter(d -> d.test(friend)).map(d -> d.create(friend)).findFirst();

	}

	/**
	 * @see fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService#findAttachmentSupport(java.lang.String)
	 */
	@Override
	public Optional<IFriendAttachmentSupport> findAttachmentSupport(String artifactUrl) {
		// An empty result arises when no OAuth friend is known for the URL, as well as when no
		// delegate accepts the friend that was found.
		return this.oauthFriendService.findOAuthFriendForResource(artifactUrl).flatMap(this::findAttachmentSupport);
	}

}
