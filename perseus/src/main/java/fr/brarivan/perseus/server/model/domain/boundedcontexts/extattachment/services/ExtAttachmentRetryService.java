/*
 * Retries the remote synchronization of an external attachment, or of one of its linked artifacts,
 * whose earlier sync failed. Each public entry point resolves its inputs from repositories step by
 * step and returns a Failure naming the first step that found nothing. Once everything is found, a
 * private overload asks the synchronizer built by findSynchronizer to retry and then reads the
 * outcome back from the attachment or artifact. Both private overloads save the attachment in a
 * finally block, so its state is persisted even when the retry throws.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentRetryService;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentSynchronizer;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IFriendAttachmentSupportService;
import fr.brarivan.perseus.server.repositories.IImageRepository;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.attachments.IAttachmentDataLoader;
import fr.brarivan.perseus.server.services.attachments.ModelAttachmentDataLoader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

@Service
public class ExtAttachmentRetryService implements IExtAttachmentRetryService {

    private final IExtAttachmentRepository extAttachmentRepository;

    private final IImageRepository imageRepository;

    private final IModelObjectRepository modelObjectRepository;

    private final IFriendAttachmentSupportService friendAttachmentSupportService;

    /**
     * All four dependencies are required; a null one fails construction with NullPointerException.
     */
    public ExtAttachmentRetryService(IExtAttachmentRepository extAttachmentRepository, IImageRepository imageRepository, IModelObjectRepository modelObjectRepository, IFriendAttachmentSupportService friendAttachmentSupportService) {
        this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
        this.imageRepository = Objects.requireNonNull(imageRepository);
        this.modelObjectRepository = Objects.requireNonNull(modelObjectRepository);
        this.friendAttachmentSupportService = Objects.requireNonNull(friendAttachmentSupportService);
    }

    @Override
    public IResult<ExtAttachment> retryUnsynchronizedAttachment(UUID attachmentId, ICause cause) throws AuthenticationRequired {
        var optExtAttachment = this.extAttachmentRepository.findById(attachmentId);
        IResult<ExtAttachment> result;
        if (optExtAttachment.isPresent()) {
            var extAttachment = optExtAttachment.get();
            var optModelObject = this.modelObjectRepository.findById(new ModelObjectID(extAttachment.getModelId(), extAttachment.getModelObjectId().getObjectId()));
            if (optModelObject.isPresent()) {
                var modelObject = optModelObject.get();
                var optSynchronizer = this.findSynchronizer(extAttachment);

                if (optSynchronizer.isPresent()) {
                    IExtAttachmentSynchronizer synchronizer = optSynchronizer.get();
                    // The loader is scoped to the attachment's model and looks the data up by the
                    // attachment's content hash, with the model object's name passed along.
                    IAttachmentDataLoader attachmentDataLoader = new ModelAttachmentDataLoader(this.imageRepository, extAttachment.getModelId());
                    var optAttachmentData = attachmentDataLoader.findAttachmentData(extAttachment.getHash(), modelObject.getName());
                    if (optAttachmentData.isPresent()) {
                        result = this.retryUnsynchronizedAttachment(synchronizer, extAttachment, optAttachmentData.get(), cause);
                    } else {
                        result = new Failure<>(String.format("Attachment data cannot be retrieved for hash %s", extAttachment.getHash()));
                    }
                } else {
                    result = new Failure<>(String.format("Cannot find an attachment synchronizer for association from project %s to %s. The corresponding Friend server may need to be recreated.", extAttachment.getProject().getId(), extAttachment.getAssociationUri()));
                }
            } else {
                result = new Failure<>(String.format("Cannot retrieve object with ID %s", extAttachment.getModelObjectId()));
            }
        } else {
            result = new Failure<>(String.format("Cannot retrieve attachment with ID %s", attachmentId));
        }

        return result;
    }

    /**
     * No remote id means the remote attachment was never created, so creation is retried;
     * otherwise only the attachment data update is retried. The returned result is taken from the
     * attachment's isSynced flag and sync error message as they stand after the synchronizer call.
     */
    private IResult<ExtAttachment> retryUnsynchronizedAttachment(IExtAttachmentSynchronizer synchronizer, ExtAttachment extAttachment, IAttachmentData attachmentData, ICause cause) throws AuthenticationRequired {
        // Failed: create or update attachment
        try {
            if (extAttachment.getRemoteId() == null) {
                synchronizer.retryCreateAttachment(extAttachment, attachmentData, cause);

                // Linked artifacts are retried only after a creation retry that left the
                // attachment synced with a remote id. Their individual results are discarded and
                // do not affect the value returned.
                if (extAttachment.isSynced() && extAttachment.getRemoteId() != null) {
                    // Iterates over a copy because artifact retries may change the attachment's
                    // list of linked artifacts.
                    for (ExtAttachmentArtifact extAttachmentArtifact : new ArrayList<>(extAttachment.getLinkedArtifacts())) {
                        retryUnsynchronizedAttachmentArtifact(synchronizer, extAttachment, extAttachmentArtifact, cause);
                    }
                }
            } else {
                synchronizer.retryUpdateAttachmentData(extAttachment, attachmentData, cause);
            }
        } finally {
            // Saved even when the synchronizer throws, for example AuthenticationRequired, so any
            // state it already changed is kept.
            extAttachmentRepository.save(extAttachment);
        }

        return extAttachment.isSynced() ? new Success<>(extAttachment) : new Failure<>(extAttachment.getSyncErrorMessage());
    }

    @Override
    public IResult<ExtAttachmentArtifact> retryUnsynchronizedAttachmentArtifact(UUID attachmentArtifactId, ICause cause) throws AuthenticationRequired {
        var optExtAttachment = this.extAttachmentRepository.findByExtAttachmentArtifactId(attachmentArtifactId);
        IResult<ExtAttachmentArtifact> result;
        if (optExtAttachment.isPresent()) {
            var extAttachment = optExtAttachment.get();
            var optSynchronizer = this.findSynchronizer(extAttachment);
            if (optSynchronizer.isPresent()) {
                var synchronizer = optSynchronizer.get();
                var optExtAttachmentArtifact = extAttachment.getLinkedArtifacts().stream().filter(candidate -> candidate.getId().equals(attachmentArtifactId)).findFirst();
                if (optExtAttachmentArtifact.isPresent()) {
                    result = this.retryUnsynchronizedAttachmentArtifact(synchronizer, extAttachment, optExtAttachmentArtifact.get(), cause);
                } else {
                    result = new Failure<>(String.format("Cannot find an attachment artifact with ID %s linked with attachment with ID %s", attachmentArtifactId, extAttachment.getId()));
                }
            } else {
                result = new Failure<>(String.format("Cannot find an attachment synchronizer for association from project %s to %s. The corresponding Friend server may need to be recreated.", extAttachment.getProject().getId(), extAttachment.getAssociationUri()));
            }
        } else {
            result = new Failure<>(String.format("Cannot retrieve any attachment linked with attachment artifact with ID %s", attachmentArtifactId));
        }

        return result;
    }

    /**
     * Dispatches on the artifact's stored sync status. Only creation or deletion failures are
     * retried; any other status, including STATUS_OK, returns a Failure quoting the status number.
     */
    private IResult<ExtAttachmentArtifact> retryUnsynchronizedAttachmentArtifact(IExtAttachmentSynchronizer synchronizer, ExtAttachment extAttachment, ExtAttachmentArtifact extAttachmentArtifact, ICause cause) throws AuthenticationRequired {
        try {
            return switch (extAttachmentArtifact.getSyncStatus()) {
                // Failed: create attachment link
                case ExtAttachmentArtifact.STATUS_CREATION_FAILED -> {
                    synchronizer.retryCreateAttachmentLink(extAttachment, extAttachmentArtifact, cause);
                    // After the retry, the result is read from the first linked artifact with the
                    // same remote URL rather than from the passed instance. If no such artifact is
                    // left, an IllegalStateException is thrown.
                    var toCreate = extAttachment.getLinkedArtifacts().stream().filter(candidate -> candidate.getRemoteUrl().equals(extAttachmentArtifact.getRemoteUrl())).findFirst()
                            .orElseThrow(() -> new IllegalStateException(String.format("Cannot retrieve any attachment artifact with remote URL %s", extAttachmentArtifact.getRemoteUrl())));
                    yield toCreate.getSyncStatus() == ExtAttachmentArtifact.STATUS_OK ? new Success<>(toCreate) : new Failure<>(toCreate.getSyncErrorMessage());
                }
                // Failed: delete attachment link
                case ExtAttachmentArtifact.STATUS_DELETION_FAILED -> {
                    synchronizer.retryDeleteAttachmentLink(extAttachment, extAttachmentArtifact, cause);
                    // A successful deletion is expected to remove the artifact from the list, so
                    // its absence counts as success and returns a Success with a null value. If
                    // the artifact is still present with an OK status, the state is contradictory
                    // and an exception is thrown; any other status yields its error message.
                    var optToDelete = extAttachment.getLinkedArtifacts().stream().filter(candidate -> candidate.getRemoteUrl().equals(extAttachmentArtifact.getRemoteUrl())).findAny();
                    if (optToDelete.isPresent()) {
                        var toDelete = optToDelete.get();
                        if (toDelete.getSyncStatus() == ExtAttachmentArtifact.STATUS_OK) {
                            throw new IllegalStateException(String.format("Attachment artifact from %s to %s should have been deleted.", extAttachment.getModelObjectId(), toDelete.getRemoteUrl()));
                        }
                        yield new Failure<>(toDelete.getSyncErrorMessage());
                    } else {
                        yield new Success<>(null);
                    }
                }
                default -> new Failure<>(String.format("Unrecognized status for attachment %s to %s: %d", extAttachmentArtifact.getId(), extAttachmentArtifact.getRemoteUrl(), extAttachmentArtifact.getSyncStatus()));
            };
        } finally {
            // Persisted on every path, including the cases that throw IllegalStateException.
            extAttachmentRepository.save(extAttachment);
        }
    }

    /**
     * Returns empty when no attachment support is found for the project and association URI.
     * Otherwise a new synchronizer is built for that URI on each call, and URI.create throws
     * IllegalArgumentException if the stored URI is malformed.
     */
    private Optional<IExtAttachmentSynchronizer> findSynchronizer(ExtAttachment extAttachment) {
        var associationUri = extAttachment.getAssociationUri();
        return this.friendAttachmentSupportService.findAttachmentSupportFromAssociationUri(extAttachment.getProject().getId(), associationUri).map(support -> support.newSynchronizer(URI.create(associationUri)));
    }
}
