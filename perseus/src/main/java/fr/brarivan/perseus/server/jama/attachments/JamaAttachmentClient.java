/*
 * Carries out attachment operations on a Jama Connect server for an OAuth friend: creating an
 * attachment in a project, uploading its file content, and linking it to or unlinking it from
 * items. Each public method first calls JamaUtils.checkJama with the friend and association URI.
 * It then opens a fresh IJamaClient from the factory inside try-with-resources, so the client is
 * closed when the call ends, even on failure. Attachment and item ids cross this API as strings
 * and are parsed to ints just before use. Link changes first read the item's current attachments,
 * so repeating an add or a delete only logs.
 */
package fr.brarivan.perseus.server.jama.attachments;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClient;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClientFactory;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentClient;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class JamaAttachmentClient implements IAttachmentClient {

    private static final Logger LOG = LoggerFactory.getLogger(JamaAttachmentClient.class);

    private final IJamaClientFactory jamaClientFactory;

    public JamaAttachmentClient(IOAuthFriendService oauthFriendService,
            IExtResourceRepository extResRepository,
            IModelObjectRepository modelObjectRepository,
            IMetaclassRegistry metaclassRegistry,
            IImageRepository imageRepository, IJamaClientFactory jamaClientFactory) {
        // requireNonNull makes a missing factory fail when the bean is built rather than on the
        // first attachment call.
        this.jamaClientFactory = Objects.requireNonNull(jamaClientFactory);
    }

    @Override
    public String createAttachment(IOAuthFriend friend, URI associationUri, String attachmentName)
            throws AuthenticationRequired, IOException {
        JamaUtils.checkJama(friend, associationUri);
        try (IJamaClient jamaClient = this.jamaClientFactory.createJamaClient(friend)) {
            // The project id is read from the association URI, taken as a service-provider URI of
            // the friend's Jama host. The new numeric id is returned as its decimal string, e.g.
            // 314 becomes "314", which the other methods parse back with Integer.valueOf.
            int jamaProjectId = JamaUriUtils.extractJamaProjectIdFromServiceProviderUri(JamaUtils.getJamaServerHost(friend),
                    associationUri.toString());
            int attachmentId = jamaClient.createAttachment(jamaProjectId, attachmentName);
            return String.valueOf(attachmentId);
        }
    }

    @Override
    public void uploadAttachmentData(IOAuthFriend friend, URI associationUri, String attachmentId, IAttachmentData attachmentData)
            throws AuthenticationRequired, IOException {
        JamaUtils.checkJama(friend, associationUri);
        try (IJamaClient jamaClient = this.jamaClientFactory.createJamaClient(friend)) {
            // attachmentId must be a decimal integer string; otherwise Integer.valueOf throws
            // NumberFormatException, which is unchecked and is not turned into an IOException.
            jamaClient.uploadAttachmentFile(Integer.valueOf(attachmentId), attachmentData);
        }
    }

    @Override
    public void addAttachmentLink(IOAuthFriend friend, URI associationUri, String attachmentId, String itemId)
            throws AuthenticationRequired, IOException {
        JamaUtils.checkJama(friend, associationUri);
        try (IJamaClient jamaClient = this.jamaClientFactory.createJamaClient(friend)) {
            int itemIdInteger = Integer.valueOf(itemId);
            int attachmentIdInteger = Integer.valueOf(attachmentId);
            // The link is added only when the item does not already list the attachment. For
            // example, item "42" with attachments 7 and 9 and attachmentId "7" takes the log
            // branch, so repeated calls leave a single link.
            if (!jamaClient.getItemAttachments(itemIdInteger).contains(attachmentIdInteger)) {
                jamaClient.addAttachmentToItem(attachmentIdInteger, itemIdInteger);
            } else {
                // Reading the user name needs an authenticated Spring security context on the
                // calling thread, because getAuthentication() is null without one.
                LOG.info(String.format("%s - Ignored addition of link between attachment %s and item %s: Already linked",
                        SecurityContextHolder.getContext().getAuthentication().getName(), attachmentId, itemId));
            }
        }
    }

    @Override
    public void deleteAttachmentLink(IOAuthFriend friend, URI associationUri, String attachmentId, String itemId)
            throws AuthenticationRequired, IOException {
        JamaUtils.checkJama(friend, associationUri);
        try (IJamaClient jamaClient = this.jamaClientFactory.createJamaClient(friend)) {
            int itemIdInteger = Integer.valueOf(itemId);
            int attachmentIdInteger = Integer.valueOf(attachmentId);
            // This mirrors the add check: deletion is requested only while the link exists, so
            // deleting an absent link is logged instead of sent to the server.
            if (jamaClient.getItemAttachments(itemIdInteger).contains(attachmentIdInteger)) {
                jamaClient.deleteAttachmentFromItem(attachmentIdInteger, itemIdInteger);
            } else {
                LOG.info(String.format("%s - Ignored deletion of link between attachment %s and item %s: No link to remove",
                        SecurityContextHolder.getContext().getAuthentication().getName(), attachmentId, itemId));
            }
        }
    }

    @Override
    public void updateAttachmentName(IOAuthFriend friend, URI associationUri, String attachmentId, String attachentName)
            throws AuthenticationRequired, IOException {
        JamaUtils.checkJama(friend, associationUri);
        // Renaming is not offered for Jama. Every call that gets past the check ends in this
        // unchecked exception rather than in AuthenticationRequired or IOException.
        throw new IllegalStateException("Updating name is not supported.");
    }

}
