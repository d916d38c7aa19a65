/*
 * Spring component, registered under the qualifier friendSupportsAttachments, that accepts an
 * OAuth friend only when its type equals one fixed constant.
 */
package fr.brarivan.perseus.server.app.services.attachments;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tells whether some {@link IOAuthFriend} can attach files.
 * 
 */
@Component
@Qualifier("friendSupportsAttachments")
public class FriendSupportsAttachments implements Predicate<IOAuthFriend> {

    /**
     * {@inheritDoc}
     * 
     * @see java.util.function.Predicate#test(java.lang.Object)
     */
    @Override
    public boolean test(IOAuthFriend friend) {
        // Calling equals on the literal makes a null type return false instead of throwing, though
        // a null friend still throws.
        return "JAMA".equals(friend.getType());
    }

}
