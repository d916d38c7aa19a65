/*
 * Reports whether attachment synchronization is active by testing the stored OAuth friends against
 * a predicate bean injected under the qualifier friendSupportsAttachments.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentSynchronizationService;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;

import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AttachmentSynchronizationService implements IAttachmentSynchronizationService {

    private final IOAuthFriendRepository oauthFriendRepository;

    private final Predicate<IOAuthFriend> supportsAttachments;

    public AttachmentSynchronizationService(IOAuthFriendRepository oauthFriendRepository, @Qualifier("friendSupportsAttachments") Predicate<IOAuthFriend> supportsAttachments) {
        this.oauthFriendRepository = oauthFriendRepository;
        this.supportsAttachments = supportsAttachments;
    }

    @Override
    public boolean isAttachmentSynchronizationActive() {
        // Loads every friend and stops at the first match; the result is true if at least one
        // friend passes the predicate, and false when none does or the repository is empty.
        return oauthFriendRepository.findAll().stream().anyMatch(supportsAttachments);
    }

}
