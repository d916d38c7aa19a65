package fr.brarivan.perseus.server.jama.attachments;

import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportFactoryDelegate;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.time.Clock;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring delegate that claims Jama friends and builds their attachment support, sharing one client
 * and clock across all instances.
 */
@Component
public class JamaFriendAttachmentSupportFactory implements IFriendAttachmentSupportFactoryDelegate {

    private final JamaAttachmentClient attachmentClient;
    private final Clock clock;

    public JamaFriendAttachmentSupportFactory(
            JamaAttachmentClient attachmentClient,
            @Qualifier("microSecondClock") Clock clock
    ) {
        this.attachmentClient = Objects.requireNonNull(attachmentClient);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public boolean test(IOAuthFriend friend) {
        return JamaUtils.isJamaFriend(friend);
    }

    @Override
    public IFriendAttachmentSupport create(IOAuthFriend friend) {
        // This factory should only be called for friends that passed test. Otherwise the
        // JamaFriendAttachmentSupport constructor rejects non-JAMA friends with
        // IllegalArgumentException.
        return new JamaFriendAttachmentSupport(friend, this.attachmentClient, this.clock);
    }

}
