package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.context.ApplicationEvent;

/**
 * Domain event representing the change of name of an OAuth friend, to serve as a notification for
 * whatever UI or other component is in working memory.
 * 
 * @see OAuthFriendService
 */
public class OAuthFriendRenamed extends ApplicationEvent implements IDomainEvent {
    private static final long serialVersionUID = 1L;

    private final UUID id;

    private final Instant createdOn;

    private final ICause causedBy;

    private final IOAuthFriend friend;

    /**
     * The friend passed here is expected to already hold its new name.
     */
    public OAuthFriendRenamed(Object source, UUID id, Instant createdOn, ICause causedBy, IOAuthFriend friend) {
        super(source);
        this.id = id;
        this.createdOn = createdOn;
        this.causedBy = causedBy;
        this.friend = friend;
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public Instant createdOn() {
        return this.createdOn;
    }

    @Override
    public ICause causedBy() {
        return this.causedBy;
    }

    /**
     * Returns the friend as passed to the constructor, already renamed.
     */
    public IOAuthFriend getFriend() {
        return friend;
    }

}
