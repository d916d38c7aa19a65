/*
 * Binds one Jama friend to attachment synchronization. It maps item URLs to their project's
 * service-provider URL and builds a JamaExtAttachmentSynchronizer for each association URI,
 * passing on the shared client and clock. The Jama host is read once from the friend's root
 * services URI and used for all URL parsing.
 */
package fr.brarivan.perseus.server.jama.attachments;

import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;

public class JamaFriendAttachmentSupport implements IFriendAttachmentSupport {

    private final IOAuthFriend friend;
    private final JamaAttachmentClient attachmentClient;
    private final Clock clock;
    private final String jamaServerHost;

    public JamaFriendAttachmentSupport(IOAuthFriend friend,
            JamaAttachmentClient attachmentClient,
            @Qualifier("microSecondClock") Clock clock
    ) {
        this.friend = Objects.requireNonNull(friend);
        // requireNonNull runs first, so a null friend fails with NullPointerException before this
        // type check. Any type other than "JAMA" is rejected.
        if (!"JAMA".equals(friend.getType())) {
            throw new IllegalArgumentException("The friend must be a Jama Connect server.");
        }
        this.jamaServerHost = JamaUriUtils.getJamaServerHost(friend.getRootServicesURI());
        this.attachmentClient = Objects.requireNonNull(attachmentClient);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public IOAuthFriend getFriend() {
        return this.friend;
    }

    @Override
    public String getAssociationURL(String artifactURL) throws IllegalArgumentException {
        // An item URL in project 12 yields the service-provider URL built for project 12, so all
        // items of one project share one association URL.
        int jamaProjectId = JamaUriUtils.extractJamaProjectIdFromItemUri(this.jamaServerHost, artifactURL);
        return JamaUriUtils.createServiceProviderURL(this.jamaServerHost, jamaProjectId);
    }

    @Override
    public IExtAttachmentSynchronizer newSynchronizer(URI associationUri) {
        // The URI's shape is checked before the project id is extracted from it. A URI of another
        // host or form fails with an IllegalArgumentException that names the friend and its root
        // services URI.
        if (!JamaUriUtils.isServiceProviderURL(this.jamaServerHost, associationUri.toString())) {
            throw new IllegalArgumentException(String.format("The given association URI '%s' doesn't match friend '%s' at %s", associationUri, this.friend.getName(), this.friend.getRootServicesURI()));
        }
        int jamaProjectId = JamaUriUtils.extractJamaProjectIdFromServiceProviderUri(this.jamaServerHost, associationUri.toString());
        return new JamaExtAttachmentSynchronizer(this.attachmentClient, this.friend, associationUri, jamaProjectId, this.clock);
    }

}
