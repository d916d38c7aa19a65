/*
 * Adapts one OAuth friend and one local project to the attachment framework: it maps artifact URLs
 * to association URLs and hands out synchronizers bound to an association URI. The server host is
 * computed once from the friend's root services URI and reused by every URL mapping. The shared
 * client and clock are only passed on to the synchronizers it creates.
 */
package fr.brarivan.perseus.server.polarion.attachments;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.PolarionUriUtils;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;

public class PolarionAttachmentSupport implements IFriendAttachmentSupport {

    private final OAuthFriend friend;

    private final PolarionAttachmentClient attachmentClient;

    private final Clock clock;

    private final String polarionServerHost;

    private final String projectId;

    public PolarionAttachmentSupport(OAuthFriend friend, String projectId, PolarionAttachmentClient attachmentClient, @Qualifier("microSecondClock") Clock clock) {
        this.friend = Objects.requireNonNull(friend);
        this.projectId = Objects.requireNonNull(projectId);
        // friend was null-checked just above, so this dereference cannot fail on a null friend.
        this.polarionServerHost = PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri());
        this.attachmentClient = Objects.requireNonNull(attachmentClient);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public OAuthFriend getFriend() {
        return this.friend;
    }

    /**
     * Same mapping as findAssociationURL; a URL that is no item of this server throws IllegalArgumentException.
     */
    @Override
    public String getAssociationURL(String artifactURL) {
        return this.findAssociationURL(artifactURL).orElseThrow(() -> new IllegalArgumentException("Not a valid Polarion item URI"));
    }

    public Optional<String> findAssociationURL(String artifactURL) throws IllegalArgumentException {
        // Both the project extraction and the URL building sit inside the try, so an
        // IllegalArgumentException from either yields an empty result instead of an exception.
        try {
            String polarionProjectId = PolarionUriUtils.extractPolarionProjectIdFromItemUri(this.polarionServerHost, artifactURL);
            return Optional.of(PolarionUriUtils.createServiceProviderURL(this.polarionServerHost, polarionProjectId));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public IExtAttachmentSynchronizer newSynchronizer(URI associationUri) {
        // Each call returns a new synchronizer; nothing is cached per association.
        return new PolarionExtAttachmentSynchronizer(this.projectId, this.attachmentClient, this.friend, associationUri, this.clock);
    }
}
