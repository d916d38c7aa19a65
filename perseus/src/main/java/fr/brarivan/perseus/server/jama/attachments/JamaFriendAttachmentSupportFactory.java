/*
 * Spring component that decides whether an artifact or association URL belongs to a Jama friend
 * and, if so, creates a JamaFriendAttachmentSupport for that friend. Both lookups go through
 * IOAuthFriendService.findOAuthFriendForResource and then the Jama test. Association URIs are
 * handled exactly like artifact URLs.
 */
package fr.brarivan.perseus.server.jama.attachments;

import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportFactoryDelegate;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JamaFriendAttachmentSupportFactory implements IFriendAttachmentSupportFactoryDelegate {

    private final JamaAttachmentClient attachmentClient;
    private final Clock clock;

    private final IOAuthFriendService oauthFriendService;

    public JamaFriendAttachmentSupportFactory(
            JamaAttachmentClient attachmentClient,
            @Qualifier("microSecondClock") Clock clock,
            IOAuthFriendService oauthFriendService
    ) {
        this.attachmentClient = Objects.requireNonNull(attachmentClient);
        this.clock = Objects.requireNonNull(clock);
        this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
    }

    /**
     * Jama attachments need no per-project configuration: any URL of a Jama friend is handled, in every project.
     */
    @Override
    public boolean testArtifact(String projectId, String artifactUrl) {
        // The result is false when no friend is found for the URL or when the friend found fails
        // the Jama test.
        return this.oauthFriendService.findOAuthFriendForResource(artifactUrl).filter(this::test).isPresent();
    }

    @Override
    public boolean testAssociation(String projectId, String associationUri) {
        return this.testArtifact(projectId, associationUri);
    }

    @Override
    public Optional<IFriendAttachmentSupport> createFromArtifact(String projectId, String artifactUrl) {
        // Each successful call builds a new JamaFriendAttachmentSupport, passing it the shared
        // attachment client and the clock qualified as microSecondClock.
        return this.oauthFriendService.findOAuthFriendForResource(artifactUrl).filter(this::test).map(this::create);
    }

    @Override
    public Optional<IFriendAttachmentSupport> createFromAssociation(String projectId, String associationUri) {
        return this.createFromArtifact(projectId, associationUri);
    }

    /**
     * Used as the filter predicate in both lookups; it delegates to JamaUtils.isJamaFriend.
     */
    public boolean test(IOAuthFriend friend) {
        return JamaUtils.isJamaFriend(friend);
    }

    /**
     * The constructor called here throws IllegalArgumentException when the friend's type is not
     * "JAMA". Within this class it is only called after test has accepted the friend.
     */
    public IFriendAttachmentSupport create(IOAuthFriend friend) {
        return new JamaFriendAttachmentSupport(friend, this.attachmentClient, this.clock);
    }

}
