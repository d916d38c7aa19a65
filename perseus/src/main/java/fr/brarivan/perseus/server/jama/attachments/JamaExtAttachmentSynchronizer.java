/*
 * Keeps local ExtAttachment records in step with one Jama project, making every remote call
 * through JamaAttachmentClient with the friend and association URI fixed at construction. The
 * create, update and link methods catch AuthenticationRequired and IOException and write the
 * outcome into the attachment or link as synced state, an error message or a failure status,
 * instead of throwing. The retry methods do the same but rethrow AuthenticationRequired after
 * recording it, while an IOException is only recorded. Methods that act on an existing remote
 * attachment check getRemoteId() first and skip the server call when it is null.
 */
package fr.brarivan.perseus.server.jama.attachments;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.JamaUriUtils;
import fr.brarivan.perseus.server.jama.JamaUtils;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.core.context.SecurityContextHolder;

public class JamaExtAttachmentSynchronizer implements IExtAttachmentSynchronizer {

    private static final Logger LOG = LoggerFactory.getLogger(JamaExtAttachmentSynchronizer.class);
    private final JamaAttachmentClient client;
    private final IOAuthFriend friend;
    private final URI associationUri;
    private final Clock clock;
    private final int jamaProjectId;
    private final String jamaServerHost;

    public JamaExtAttachmentSynchronizer(JamaAttachmentClient client,
            IOAuthFriend friend,
            URI associationUri,
            int jamaProjectId,
            Clock clock) {
        this.client = Objects.requireNonNull(client);
        this.friend = Objects.requireNonNull(friend);
        // The host is derived from friend, which is null-checked on the line before. supportsUrl
        // and the link methods parse item URLs against this host.
        this.jamaServerHost = JamaUtils.getJamaServerHost(this.friend);
        this.associationUri = Objects.requireNonNull(associationUri);
        JamaUtils.checkJama(friend, associationUri);
        this.jamaProjectId = Objects.requireNonNull(jamaProjectId);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public IOAuthFriend getFriend() {
        return this.friend;
    }

    @Override
    public URI getAssociationUri() {
        return this.associationUri;
    }


    @Override
    public boolean supportsUrl(String artifactUrl) {
        // The && short-circuits, so the project id is only extracted from URLs already recognised
        // as item URLs of this host. An item of project 6 returns false for a synchronizer built
        // for project 5.
        return JamaUriUtils.isItemURL(this.jamaServerHost, artifactUrl)
                && this.jamaProjectId == JamaUriUtils.extractJamaProjectIdFromItemUri(this.jamaServerHost, artifactUrl);
    }

    @Override
    public ExtAttachment createAttachment(IModelObjectID modelObjectId, IAttachmentData attachmentData, ICause cause) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Create Attachment for object %s with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), modelObjectId, associationUri));
        }
        // The builder is filled from the model object and the data hash before any remote call, so
        // an ExtAttachment is returned even when the server cannot be reached.
        ExtAttachment.Builder builder = ExtAttachment.newExtAttachment()
                .associationUri(associationUri.toString())
                .hash(attachmentData.getHash())
                .modelId(modelObjectId.getModelId())
                .objectId(modelObjectId.getObjectId())
                .project(AggregateReference.to(modelObjectId.getProjectId()));
        try {
            String newAttachmentId = this.client.createAttachment(this.friend, this.associationUri, attachmentData.getTitle());
            // remoteId is set as soon as creation succeeds. If the upload then fails, the result
            // keeps the remote id but isSynced is never set to true.
            builder.remoteId(newAttachmentId);
            this.client.uploadAttachmentData(this.friend, this.associationUri, newAttachmentId, attachmentData);
            builder.isSynced(true);
        } catch (AuthenticationRequired | IOException e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null to the builder. Only the two checked exceptions are caught; unchecked
            // ones propagate out of this method.
            builder.syncErrorMessage(String.valueOf(e.getMessage()));
        }
        return builder
                .build(cause, this.clock);
    }

    @Override
    public void updateAttachmentData(ExtAttachment toUpdate, IAttachmentData attachmentData, ICause cause) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Update Attachment %s for object '%s' with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getRemoteId(), toUpdate.getModelObjectId(), toUpdate.getAssociationUri()));
        }
        // Without a remote id there is nothing to upload to, so only the failure is recorded and
        // the stored hash is left unchanged.
        if (toUpdate.getRemoteId() == null) {
            toUpdate.updateSynchronizationFailed("The given attachment has no remoteId", cause);
        } else {
            // The hash is updated before the upload, so after a failed upload the attachment
            // carries the new hash together with the failed sync state.
            toUpdate.updateHash(attachmentData.getHash(), cause);
            try {
                this.client.uploadAttachmentData(this.friend, this.associationUri, toUpdate.getRemoteId(), attachmentData);
                toUpdate.updateSynchronizationSuccess(cause);
            } catch (AuthenticationRequired | IOException e) {
                // Failures are logged and recorded but not rethrown, unlike
                // retryUpdateAttachmentData, which rethrows AuthenticationRequired.
                LOG.warn(String.format("Exception occurred while Updating attachment %s", toUpdate.getRemoteId()), e);
                toUpdate.updateSynchronizationFailed(e.getMessage(), cause);
            }
        }
    }

    @Override
    public void updateAttachmentLinks(ExtAttachment attachment, Set<String> addedArtifactURLs, Set<ExtAttachmentArtifact> deletes,
            ICause cause) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Update Attachment Links for object %s with association %s. %d adds, %d deletes.", SecurityContextHolder.getContext().getAuthentication().getName(), attachment.getModelObjectId(), attachment.getAssociationUri(),
                    addedArtifactURLs.size(), deletes.size()));
        }
        // Both streams are lazy. The addAttachmentLink and deleteAttachmentLink calls in these
        // lambdas only run when the final collect at the end of the method consumes them.
        Stream<ExtAttachmentArtifact> added = addedArtifactURLs.stream()
                .map(targetURL -> {
                    // Each added URL becomes one new ExtAttachmentArtifact. It carries
                    // STATUS_CREATION_FAILED when there is no remote id or the link call fails,
                    // and no sync error otherwise.
                    int itemId = JamaUriUtils.extractItemIdFromItemUri(this.jamaServerHost, targetURL);
                    ExtAttachmentArtifact.Builder builder = ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl(targetURL);
                    if (attachment.getRemoteId() == null) {
                        builder.syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "Attachment hasn't been created on the Jama Connect server");
                    } else {
                        try {
                            this.client.addAttachmentLink(this.friend, this.associationUri, attachment.getRemoteId(), String.valueOf(itemId));
                        } catch (IOException | AuthenticationRequired e) {
                            builder.syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, e.getMessage());
                        }
                    }
                    return builder.build();
                });
        Stream<ExtAttachmentArtifact> failedDeletions = deletes.stream().map(toDelete -> {
            // Each deletion maps to null when it is done or skipped, and to an error copy of the
            // artifact when the server call fails. With no remote id the deletion is skipped, so
            // the artifact is dropped without any server call.
            if (attachment.getRemoteId() == null) {
                return null;
            }
            try {
                int itemId = JamaUriUtils.extractItemIdFromItemUri(this.jamaServerHost, toDelete.getRemoteUrl());
                this.client.deleteAttachmentLink(this.friend, this.associationUri, attachment.getRemoteId(), String.valueOf(itemId));
                return null;
            } catch (IOException | AuthenticationRequired e) {
                return ExtAttachmentArtifact.newCopy(toDelete)
                        .buildWithSyncError(ExtAttachmentArtifact.STATUS_DELETION_FAILED, e.getMessage());
            }
        }).filter(Objects::nonNull);
        // The new set is the current links minus deletes, plus every added artifact, plus copies
        // of deletions that failed. Example: links {A, B}, deletes {B}, an added URL for C: a
        // successful run gives {A, C}, and a failed deletion gives {A, C, B with
        // STATUS_DELETION_FAILED}. toSet merges entries that are equal under
        // ExtAttachmentArtifact.equals.
        Set<ExtAttachmentArtifact> newLinks = Stream.concat(
                attachment.getLinkedArtifacts().stream().filter(link -> !deletes.contains(link)),
                Stream.concat(added, failedDeletions)).collect(Collectors.toSet());
        attachment.updateLinkedArtifacts(newLinks, cause);
    }

    @Override
    public void retryCreateAttachment(ExtAttachment toUpdate, IAttachmentData attachmentData, ICause cause) throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Retry create Attachment for object %s with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getModelObjectId(), toUpdate.getAssociationUri()));
        }
        try {
            String newAttachmentId = this.client.createAttachment(this.friend, this.associationUri, attachmentData.getTitle());
            // The new remote id is stored before the upload, so a failed upload still leaves the
            // attachment pointing at the attachment just created on the server.
            toUpdate.updateRemoteId(newAttachmentId, cause);
            this.client.uploadAttachmentData(this.friend, this.associationUri, newAttachmentId, attachmentData);
            toUpdate.updateSynchronizationSuccess(cause);
        } catch (AuthenticationRequired | IOException e) {
            toUpdate.updateSynchronizationFailed(e.getMessage(), cause);
            // The failure is recorded first for both exception types. Only AuthenticationRequired
            // leaves the method; an IOException ends with the recorded failure.
            if (e instanceof AuthenticationRequired) {
                throw (AuthenticationRequired) e;
            }
        }
    }

    @Override
    public void retryUpdateAttachmentData(ExtAttachment toUpdate, IAttachmentData attachmentData, ICause cause) throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Update Attachment %s for object '%s' with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getRemoteId(), toUpdate.getModelObjectId(), toUpdate.getAssociationUri()));
        }
        // Unlike updateAttachmentData, the hash is updated before the remote id check, so it
        // changes even when the upload is skipped for lack of a remote id.
        toUpdate.updateHash(attachmentData.getHash(), cause);
        if (toUpdate.getRemoteId() == null) {
            toUpdate.updateSynchronizationFailed("The given attachment has no remoteId", cause);
        } else {
            try {
                this.client.uploadAttachmentData(this.friend, this.associationUri, toUpdate.getRemoteId(), attachmentData);
                toUpdate.updateSynchronizationSuccess(cause);
            } catch (AuthenticationRequired | IOException e) {
                LOG.warn(String.format("Exception occurred while Updating attachment %s", toUpdate.getRemoteId()), e);
                toUpdate.updateSynchronizationFailed(e.getMessage(), cause);
                // As in retryCreateAttachment, only AuthenticationRequired is propagated after the
                // failure is logged and recorded.
                if (e instanceof AuthenticationRequired) {
                    throw (AuthenticationRequired) e;
                }
            }
        }
    }


    @Override
    public void retryCreateAttachmentLink(ExtAttachment toUpdate, ExtAttachmentArtifact attachmentArtifact, ICause cause)
            throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Retry Create Attachment Link for object %s to artifact %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getModelObjectId(), attachmentArtifact.getRemoteUrl()));
        }
        // The artifact is removed from the set returned by getLinkedArtifacts, and a rebuilt copy
        // is added back in every branch, including the one that rethrows. The set is changed in
        // place rather than through updateLinkedArtifacts.
        toUpdate.getLinkedArtifacts().remove(attachmentArtifact);
        int itemId = JamaUriUtils.extractItemIdFromItemUri(this.jamaServerHost, attachmentArtifact.getRemoteUrl());
        if (toUpdate.getRemoteId() == null) {
            toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(attachmentArtifact)
                    .buildWithSyncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "The given attachment has no remoteId"));
        } else {
            try {
                this.client.addAttachmentLink(this.friend, this.associationUri, toUpdate.getRemoteId(), String.valueOf(itemId));
                toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(attachmentArtifact)
                        .buildWithSyncSuccess());
            } catch (IOException | AuthenticationRequired e) {
                toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(attachmentArtifact)
                        .buildWithSyncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, e.getMessage()));
                if (e instanceof AuthenticationRequired) {
                    throw (AuthenticationRequired) e;
                }
            }
        }
    }

    @Override
    public void retryDeleteAttachmentLink(ExtAttachment toUpdate, ExtAttachmentArtifact toDelete, ICause cause)
            throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Retry Delete Attachment Link for object %s to artifact %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getModelObjectId(), toDelete.getRemoteUrl()));
        }
        // The entry is removed first and added back only on failure. A successful delete leaves
        // the artifact out of the set, while a missing remote id or a failed call re-adds it with
        // STATUS_DELETION_FAILED.
        toUpdate.getLinkedArtifacts().remove(toDelete);
        int itemId = JamaUriUtils.extractItemIdFromItemUri(this.jamaServerHost, toDelete.getRemoteUrl());
        if (toUpdate.getRemoteId() == null) {
            toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(toDelete)
                    .buildWithSyncError(ExtAttachmentArtifact.STATUS_DELETION_FAILED, "The given attachment has no remoteId"));
        } else {
            try {
                this.client.deleteAttachmentLink(this.friend, this.associationUri, toUpdate.getRemoteId(), String.valueOf(itemId));
            } catch (IOException | AuthenticationRequired e) {
                toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(toDelete)
                        .buildWithSyncError(ExtAttachmentArtifact.STATUS_DELETION_FAILED, e.getMessage()));
                if (e instanceof AuthenticationRequired) {
                    throw (AuthenticationRequired) e;
                }
            }
        }
    }

}
