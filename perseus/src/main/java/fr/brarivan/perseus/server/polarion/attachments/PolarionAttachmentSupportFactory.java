/*
 * Decides whether a project's artifact URL or association URI is covered by an active Polarion
 * attachment configuration, and builds PolarionAttachmentSupport instances for such resources. The
 * test methods consult only the configuration search service. The create methods consult only the
 * OAuth friend service and share one injected client and clock with every support they build.
 */
package fr.brarivan.perseus.server.polarion.attachments;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupport;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportFactoryDelegate;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionAttachmentConfigurationSearchService;

import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PolarionAttachmentSupportFactory implements IFriendAttachmentSupportFactoryDelegate {

    private final PolarionAttachmentClient attachmentClient;

    private final IOAuthFriendService oauthFriendService;

    private final IPolarionAttachmentConfigurationSearchService polarionAssociationService;

    private final Clock clock;

    public PolarionAttachmentSupportFactory(PolarionAttachmentClient attachmentClient, IPolarionAttachmentConfigurationSearchService polarionAssociationService, IOAuthFriendService oauthFriendService, @Qualifier("microSecondClock") Clock clock) {
        this.attachmentClient = Objects.requireNonNull(attachmentClient);
        this.polarionAssociationService = Objects.requireNonNull(polarionAssociationService);
        this.oauthFriendService = Objects.requireNonNull(oauthFriendService);
        this.clock = Objects.requireNonNull(clock);
    }

    public boolean testArtifact(String projectId, String artifactUrl) {
        // True only when an active configuration exists for this project and artifact URL; the
        // configuration itself is discarded.
        return this.polarionAssociationService.findActiveConfigurationByArtifactUrl(projectId, artifactUrl).isPresent();
    }

    public boolean testAssociation(String projectId, String associationUri) {
        return this.polarionAssociationService.findActiveConfigurationByAssociationUri(projectId, associationUri).isPresent();
    }

    public Optional<IFriendAttachmentSupport> createFromArtifact(String projectId, String artifactUrl) {
        // Empty when the friend service finds no friend for the URL; no configuration check
        // happens here, that is left to testArtifact.
        return this.oauthFriendService.findOAuthFriendForResource(artifactUrl).map((f) -> {
            return new PolarionAttachmentSupport(f, projectId, this.attachmentClient, this.clock);
        });
    }

    public Optional<IFriendAttachmentSupport> createFromAssociation(String projectId, String associationUri) {
        // Same as createFromArtifact, with the friend resolved from the association URI; the built
        // support does not keep the URI itself.
        return this.oauthFriendService.findOAuthFriendForResource(associationUri).map((f) -> {
            return new PolarionAttachmentSupport(f, projectId, this.attachmentClient, this.clock);
        });
    }
}
