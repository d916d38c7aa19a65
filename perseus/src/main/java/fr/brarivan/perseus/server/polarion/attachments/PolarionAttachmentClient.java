/*
 * Carries out attachment operations on a Polarion server, where each attachment is a work item
 * whose id serves as the attachment id. Every operation takes the same path. It derives the
 * Polarion project id from the association URI and the host of the friend's root services URI. It
 * then looks up the active attachment configuration for the local project and association, and
 * opens an IPolarionClient from the factory with that configuration. Finally it makes one or a few
 * calls and closes the client when the try block ends. No state is kept between calls beyond the
 * two injected services.
 */
package fr.brarivan.perseus.server.polarion.attachments;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.PolarionUriUtils;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionAttachmentClient;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionAttachmentConfigurationSearchService;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionClient;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionClientFactory;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class PolarionAttachmentClient implements IPolarionAttachmentClient {

    private final IPolarionClientFactory polarionClientFactory;

    private final IPolarionAttachmentConfigurationSearchService polarionAttachmentConfigurationService;

    /**
     * Both services are required; a null argument fails here with NullPointerException rather than
     * at first use.
     */
    public PolarionAttachmentClient(IPolarionClientFactory polarionClientFactory, IPolarionAttachmentConfigurationSearchService polarionAttachmentConfigurationService) {
        this.polarionClientFactory = Objects.requireNonNull(polarionClientFactory);
        this.polarionAttachmentConfigurationService = Objects.requireNonNull(polarionAttachmentConfigurationService);
    }

    @Override
    public String createAttachment(OAuthFriend friend, String projectId, URI associationUri, String attachmentName) throws AuthenticationRequired, IOException {
        // The Polarion project id comes from the association URI, not from projectId: projectId
        // names the local project and is only used below to select the configuration.
        String polarionProjectId = PolarionUriUtils.extractPolarionProjectIdFromServiceProviderUri(PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri()), associationUri.toString());
        // orElseThrow raises NoSuchElementException when no active configuration matches this
        // project and association.
        PolarionAttachmentConfiguration configuration = this.polarionAttachmentConfigurationService.findActiveConfigurationByAssociationUri(projectId, associationUri.toString()).orElseThrow();
        // try-with-resources closes the client even when a call throws, so each operation opens
        // and releases its own client.
        try (IPolarionClient polarionClient = this.polarionClientFactory.createPolarionClient(friend, configuration)) {
            String workItemId = polarionClient.createWorkItem(polarionProjectId, attachmentName);
            return String.valueOf(workItemId);
        }
    }

    @Override
    public void uploadAttachmentData(OAuthFriend friend, String projectId, URI associationUri, String attachmentId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException {
        String polarionProjectId = PolarionUriUtils.extractPolarionProjectIdFromServiceProviderUri(PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri()), associationUri.toString());
        PolarionAttachmentConfiguration configuration = this.polarionAttachmentConfigurationService.findActiveConfigurationByAssociationUri(projectId, associationUri.toString()).orElseThrow();
        try (IPolarionClient polarionClient = this.polarionClientFactory.createPolarionClient(friend, configuration)) {
            // Looks up the attachment already present on work item attachmentId, so a repeated
            // upload replaces it instead of adding a second one.
            Optional<String> optWorkItemAttachmentId = polarionClient.findWorkItemAttachmentId(polarionProjectId, attachmentId);
            if (optWorkItemAttachmentId.isEmpty()) {
                polarionClient.createWorkItemAttachment(polarionProjectId, attachmentId, attachmentData);
            } else {
                polarionClient.updateWorkItemAttachment(polarionProjectId, attachmentId, optWorkItemAttachmentId.get(), attachmentData);
            }

            // Runs after either branch, so the work item's description is refreshed on every
            // upload, first or repeated.
            polarionClient.updateWorkItemDescription(polarionProjectId, attachmentId, attachmentData);
        }
    }

    @Override
    public void addAttachmentLink(OAuthFriend friend, String projectId, URI associationUri, String attachmentId, String targetWorkItemId) throws AuthenticationRequired, IOException {
        String polarionProjectId = PolarionUriUtils.extractPolarionProjectIdFromServiceProviderUri(PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri()), associationUri.toString());
        PolarionAttachmentConfiguration configuration = this.polarionAttachmentConfigurationService.findActiveConfigurationByAssociationUri(projectId, associationUri.toString()).orElseThrow();
        try (IPolarionClient polarionClient = this.polarionClientFactory.createPolarionClient(friend, configuration)) {
            // The target work item comes before the attachment work item in this call;
            // deleteAttachmentLink passes them in the same order.
            polarionClient.createInternalLink(polarionProjectId, targetWorkItemId, attachmentId);
        }
    }

    @Override
    public void deleteAttachmentLink(OAuthFriend friend, String projectId, URI associationUri, String attachmentId, String targetWorkItemId) throws AuthenticationRequired, IOException {
        String polarionProjectId = PolarionUriUtils.extractPolarionProjectIdFromServiceProviderUri(PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri()), associationUri.toString());
        PolarionAttachmentConfiguration configuration = this.polarionAttachmentConfigurationService.findActiveConfigurationByAssociationUri(projectId, associationUri.toString()).orElseThrow();
        try (IPolarionClient polarionClient = this.polarionClientFactory.createPolarionClient(friend, configuration)) {
            polarionClient.deleteInternalLink(polarionProjectId, targetWorkItemId, attachmentId);
        }
    }

    @Override
    public void updateAttachmentName(OAuthFriend friend, String projectId, URI associationUri, String attachmentId, String attachentName) throws AuthenticationRequired, IOException {
        // Always throws, whatever the arguments, so a rename never reaches Polarion; callers must
        // handle IllegalStateException or avoid this call.
        throw new IllegalStateException("Updating name is not supported.");
    }
}
