package fr.brarivan.perseus.server.oauth.services;

import java.time.Instant;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.events.IDomainEvent;
import org.springframework.context.ApplicationEvent;

/**
 * Domain event representing the deletion of an OAuth friend, to serve as a notification for
 * whatever UI or other component is in working memory.
 * 
 * @see OAuthFriendService
 */
public class OAuthFriendDeleted extends ApplicationEvent implements IDomainEvent {
    private static final long serialVersionUID = 1L;

    private final UUID id;

    private final Instant createdOn;

    private final ICause causedBy;

    private final String friendKey;

    /**
     * Only the key is carried, since the friend entity no longer exists once deleted.
     */
    public OAuthFriendDeleted(Object source, UUID id, Instant createdOn, ICause causedBy, String friendKey) {
        super(source);
        this.id = id;
        this.createdOn = createdOn;
        this.causedBy = causedBy;
        this.friendKey = friendKey;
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
     * Key of the friend that was deleted.
     */
    public String getFriendKey() {
        return friendKey;
    }

}
