/*
 * Keeps local ExtAttachment records for one association URI in step with Polarion work items,
 * using PolarionAttachmentClient for every remote call. The remote id returned when an attachment
 * is created is the key for every later upload and link call. When a record has none, operations
 * record a failure without contacting the server. Remote failures are written onto the record or
 * artifact as a status and message instead of being thrown, except that the retry methods rethrow
 * AuthenticationRequired after recording it. Info logging reads the user name from the Spring
 * security context, so an authentication must be present when that level is on.
 */
package fr.brarivan.perseus.server.polarion.attachments;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.PolarionUriUtils;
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

public class PolarionExtAttachmentSynchronizer implements IExtAttachmentSynchronizer {

    private static final Logger LOG = LoggerFactory.getLogger(PolarionExtAttachmentSynchronizer.class);

    private final PolarionAttachmentClient client;

    private final OAuthFriend friend;

    private final URI associationUri;

    private final Clock clock;

    private final String polarionServerHost;

    private final String projectId;

    public PolarionExtAttachmentSynchronizer(String projectId, PolarionAttachmentClient client, OAuthFriend friend, URI associationUri, Clock clock) {
        this.projectId = Objects.requireNonNull(projectId);
        this.client = Objects.requireNonNull(client);
        this.friend = Objects.requireNonNull(friend);
        // Computed once; supportsUrl and every link method use it to parse item URLs.
        this.polarionServerHost = PolarionUriUtils.getPolarionServerHost(friend.getRootServicesUri());
        this.associationUri = Objects.requireNonNull(associationUri);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public OAuthFriend getFriend() {
        return this.friend;
    }

    @Override
    public URI getAssociationUri() {
        return this.associationUri;
    }

    /**
     * An artifact URL is accepted only if it is a work item URL of this server in the association's project.
     */
    @Override
    public boolean supportsUrl(String artifactUrl) {
        // Parsing the item URL and rebuilding its project's service provider URL yields the
        // association form; an IllegalArgumentException from either step means the URL is not
        // accepted.
        try {
            return this.associationUri.toString().equals(PolarionUriUtils.createServiceProviderURL(this.polarionServerHost,
                    PolarionUriUtils.extractPolarionProjectIdFromItemUri(this.polarionServerHost, artifactUrl)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public ExtAttachment createAttachment(IModelObjectID modelObjectId, IAttachmentData attachmentData, ICause cause) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Create Attachment for object %s with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), modelObjectId, this.associationUri));
        }

        // Local fields are filled before any remote call, so a record is returned even when
        // creation fails; only the remote id and sync state depend on the server.
        ExtAttachment.Builder builder = ExtAttachment.newExtAttachment().associationUri(this.associationUri.toString()).hash(attachmentData.getHash()).title(attachmentData.getTitle()).modelId(modelObjectId.getModelId()).objectId(modelObjectId.getObjectId()).project(AggregateReference.to(modelObjectId.getProjectId()));

        try {
            String newAttachmentId = this.client.createAttachment(this.friend, this.projectId, this.associationUri, attachmentData.getTitle());
            // The remote id is set before the upload, so a failed upload still leaves the new work
            // item id on the record while isSynced is never set to true.
            builder.remoteId(newAttachmentId);
            this.client.uploadAttachmentData(this.friend, this.projectId, this.associationUri, newAttachmentId, attachmentData);
            builder.isSynced(true);
        } catch (AuthenticationRequired | IOException e) {
            // String.valueOf turns a null exception message into the text "null". Other
            // exceptions, such as NoSuchElementException when no active configuration matches, are
            // not caught and no record is returned.
            builder.syncErrorMessage(String.valueOf(e.getMessage()));
        }

        return builder.build(cause, this.clock);
    }

    public void updateAttachmentData(ExtAttachment toUpdate, IAttachmentData attachmentData, ICause cause) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Update Attachment %s for object '%s' with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getRemoteId(), toUpdate.getModelObjectId(), toUpdate.getAssociationUri()));
        }

        // Without a remote id the record is marked failed and its hash and title stay unchanged,
        // unlike retryUpdateAttachmentData, which updates them first.
        if (toUpdate.getRemoteId() == null) {
            toUpdate.updateSynchronizationFailed("The given attachment has no remoteId", cause);
        } else {
            // Hash and title change locally before the upload, so they describe the new data even
            // if the upload then fails; that failure is logged and recorded, not thrown.
            toUpdate.updateHash(attachmentData.getHash(), cause);
            toUpdate.updateTitle(attachmentData.getTitle(), cause);

            try {
                this.client.uploadAttachmentData(this.friend, this.projectId, this.associationUri, toUpdate.getRemoteId(), attachmentData);
                toUpdate.updateSynchronizationSuccess(cause);
            } catch (AuthenticationRequired | IOException e) {
                LOG.warn(String.format("Exception occurred while Updating attachment %s", toUpdate.getRemoteId()), e);
                toUpdate.updateSynchronizationFailed(e.getMessage(), cause);
            }

        }
    }

    public void updateAttachmentLinks(ExtAttachment attachment, Set<String> addedArtifactURLs, Set<ExtAttachmentArtifact> deletes, ICause cause) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Update Attachment Links for object %s with association %s. %d adds, %d deletes.", SecurityContextHolder.getContext().getAuthentication().getName(), attachment.getModelObjectId(), attachment.getAssociationUri(), addedArtifactURLs.size(), deletes.size()));
        }

        // Both streams are lazy: no remote add or delete runs until collect at the end of the
        // statement below. Each added URL becomes one artifact carrying STATUS_CREATION_FAILED
        // when the attachment has no remote id or the call fails, and no error otherwise.
        Stream<ExtAttachmentArtifact> added = addedArtifactURLs.stream().map((targetURL) -> {
            String itemId = PolarionUriUtils.extractItemIdFromItemUri(this.polarionServerHost, targetURL);
            ExtAttachmentArtifact.Builder builder = ExtAttachmentArtifact.newExtAttachmentArtifact().remoteUrl(targetURL);
            if (attachment.getRemoteId() == null) {
                builder.syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "Attachment hasn't been created on the Polarion server");
            } else {
                try {
                    this.client.addAttachmentLink(this.friend, this.projectId, this.associationUri, attachment.getRemoteId(), String.valueOf(itemId));
                } catch (IOException | AuthenticationRequired e) {
                    builder.syncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, e.getMessage());
                }
            }

            return builder.build();
        });
        // A deletion yields null, which the filter drops, when it succeeds or when the attachment
        // has no remote id; only a failed remote call keeps a copy of the artifact, marked
        // STATUS_DELETION_FAILED.
        Stream<ExtAttachmentArtifact> failedDeletions = deletes.stream().map((toDelete) -> {
            if (attachment.getRemoteId() == null) {
                return null;
            } else {
                try {
                    String itemId = PolarionUriUtils.extractItemIdFromItemUri(this.polarionServerHost, toDelete.getRemoteUrl());
                    this.client.deleteAttachmentLink(this.friend, this.projectId, this.associationUri, attachment.getRemoteId(), String.valueOf(itemId));
                    return null;
                } catch (IOException | AuthenticationRequired e) {
                    return ExtAttachmentArtifact.newCopy(toDelete).buildWithSyncError(ExtAttachmentArtifact.STATUS_DELETION_FAILED, e.getMessage());
                }
            }
        }).filter(Objects::nonNull);
        // The new set is the current links minus every entry in deletes, plus the added artifacts,
        // plus the failed deletions. Example: links {A, B}, deletes {B}, added URL C, and B's
        // remote delete fails, giving {A, C, B'} where B' is B's copy with the deletion error.
        // Entries equal by equals collapse into one.
        Set<ExtAttachmentArtifact> newLinks = (Set) Stream.concat(attachment.getLinkedArtifacts().stream().filter((link) -> {
            return !deletes.contains(link);
        }), Stream.concat(added, failedDeletions)).collect(Collectors.toSet());
        attachment.updateLinkedArtifacts(newLinks, cause);
    }

    public void retryCreateAttachment(ExtAttachment toUpdate, IAttachmentData attachmentData, ICause cause) throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Retry create Attachment for object %s with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getModelObjectId(), toUpdate.getAssociationUri()));
        }

        try {
            String newAttachmentId = this.client.createAttachment(this.friend, this.projectId, this.associationUri, attachmentData.getTitle());
            // The remote id is stored before the upload, so a failed upload still keeps the
            // created work item's id on the record.
            toUpdate.updateRemoteId(newAttachmentId, cause);
            this.client.uploadAttachmentData(this.friend, this.projectId, this.associationUri, newAttachmentId, attachmentData);
            toUpdate.updateSynchronizationSuccess(cause);
        } catch (AuthenticationRequired | IOException e) {
            toUpdate.updateSynchronizationFailed(e.getMessage(), cause);
            // Only AuthenticationRequired propagates, after the failure is recorded; an
            // IOException stays on the record as its message.
            if (e instanceof AuthenticationRequired) {
                throw (AuthenticationRequired) e;
            }
        }

    }

    public void retryUpdateAttachmentData(ExtAttachment toUpdate, IAttachmentData attachmentData, ICause cause) throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Update Attachment %s for object '%s' with association %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getRemoteId(), toUpdate.getModelObjectId(), toUpdate.getAssociationUri()));
        }

        // Hash and title are updated before the remote id check, so they change even when the
        // record is then marked failed.
        toUpdate.updateHash(attachmentData.getHash(), cause);
        toUpdate.updateTitle(attachmentData.getTitle(), cause);
        if (toUpdate.getRemoteId() == null) {
            toUpdate.updateSynchronizationFailed("The given attachment has no remoteId", cause);
        } else {
            try {
                this.client.uploadAttachmentData(this.friend, this.projectId, this.associationUri, toUpdate.getRemoteId(), attachmentData);
                toUpdate.updateSynchronizationSuccess(cause);
            } catch (AuthenticationRequired | IOException e) {
                LOG.warn(String.format("Exception occurred while Updating attachment %s", toUpdate.getRemoteId()), e);
                toUpdate.updateSynchronizationFailed(e.getMessage(), cause);
                // As in retryCreateAttachment, an IOException is only recorded and logged.
                if (e instanceof AuthenticationRequired) {
                    throw (AuthenticationRequired) e;
                }
            }

        }
    }

    public void retryCreateAttachmentLink(ExtAttachment toUpdate, ExtAttachmentArtifact attachmentArtifact, ICause cause) throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Retry Create Attachment Link for object %s to artifact %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getModelObjectId(), attachmentArtifact.getRemoteUrl()));
        }

        // The artifact is removed first and a rebuilt copy carrying the outcome is added back in
        // each branch, replacing the old entry; this edits the collection returned by
        // getLinkedArtifacts in place.
        toUpdate.getLinkedArtifacts().remove(attachmentArtifact);
        String itemId = PolarionUriUtils.extractItemIdFromItemUri(this.polarionServerHost, attachmentArtifact.getRemoteUrl());
        if (toUpdate.getRemoteId() == null) {
            toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(attachmentArtifact).buildWithSyncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, "The given attachment has no remoteId"));
        } else {
            try {
                this.client.addAttachmentLink(this.friend, this.projectId, this.associationUri, toUpdate.getRemoteId(), String.valueOf(itemId));
                toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(attachmentArtifact).buildWithSyncSuccess());
            } catch (IOException | AuthenticationRequired e) {
                toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(attachmentArtifact).buildWithSyncError(ExtAttachmentArtifact.STATUS_CREATION_FAILED, e.getMessage()));
                if (e instanceof AuthenticationRequired) {
                    throw (AuthenticationRequired) e;
                }
            }

        }
    }

    public void retryDeleteAttachmentLink(ExtAttachment toUpdate, ExtAttachmentArtifact toDelete, ICause cause) throws AuthenticationRequired {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Retry Delete Attachment Link for object %s to artifact %s", SecurityContextHolder.getContext().getAuthentication().getName(), toUpdate.getModelObjectId(), toDelete.getRemoteUrl()));
        }

        // Removed before the remote call and added back only as a copy marked
        // STATUS_DELETION_FAILED, when the attachment has no remote id or the call fails, so a
        // successful delete leaves the link out. Unlike updateAttachmentLinks, a missing remote id
        // keeps the artifact.
        toUpdate.getLinkedArtifacts().remove(toDelete);
        String itemId = PolarionUriUtils.extractItemIdFromItemUri(this.polarionServerHost, toDelete.getRemoteUrl());
        if (toUpdate.getRemoteId() == null) {
            toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(toDelete).buildWithSyncError(ExtAttachmentArtifact.STATUS_DELETION_FAILED, "The given attachment has no remoteId"));
        } else {
            try {
                this.client.deleteAttachmentLink(this.friend, this.projectId, this.associationUri, toUpdate.getRemoteId(), String.valueOf(itemId));
            } catch (IOException | AuthenticationRequired e) {
                toUpdate.getLinkedArtifacts().add(ExtAttachmentArtifact.newCopy(toDelete).buildWithSyncError(ExtAttachmentArtifact.STATUS_DELETION_FAILED, e.getMessage()));
                if (e instanceof AuthenticationRequired) {
                    throw (AuthenticationRequired) e;
                }
            }

        }
    }
}
