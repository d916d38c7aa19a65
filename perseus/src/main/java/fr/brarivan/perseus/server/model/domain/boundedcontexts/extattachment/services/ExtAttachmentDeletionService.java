/*
 * Deletes whole external attachments or single artifacts linked to one. The outcome is reported as
 * a Success carrying the deleted id, or as a Failure with a message, rather than by throwing.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories.IExtAttachmentRepository;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IExtAttachmentDeletionService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExtAttachmentDeletionService implements IExtAttachmentDeletionService {

	private final IExtAttachmentRepository extAttachmentRepository;

	public ExtAttachmentDeletionService(IExtAttachmentRepository extAttachmentRepository) {
		this.extAttachmentRepository = Objects.requireNonNull(extAttachmentRepository);
	}

	/**
	 * Requires an authenticated caller and runs the existence check and the delete in one
	 * transaction.
	 */
	@Override
	@PreAuthorize("isAuthenticated()")
	@Transactional
	public IResult<UUID> deleteExtAttachment(UUID attachmentId, ICause cause) {
		IResult<UUID> result;

		// Checking first turns an unknown id into a Failure whose message names that id.
		if (!this.extAttachmentRepository.existsById(attachmentId)) {
			result = new Failure(String.format("ExtAttachment with id '%s' does not exist.", attachmentId));
		} else {
			this.extAttachmentRepository.deleteById(attachmentId);
			result = new Success(attachmentId);
		}

		return result;
	}

	@Override
	public IResult<UUID> deleteExtAttachmentArtifact(UUID attachmentArtifactId, ICause cause) {
		
		// Resolves the owning attachment from the artifact id through the repository join; the
		// artifact itself is then found in that attachment's collection.
		Optional<ExtAttachment> optExtAttachment = extAttachmentRepository.findByExtAttachmentArtifactId(attachmentArtifactId);
		
		IResult<UUID> result;
		
		if (optExtAttachment.isEmpty()) {
			result = new Failure(String.format("ExtAttachment for attachment artifact with id '%s' does not exist.", attachmentArtifactId));
		} else {
			ExtAttachment extAttachment = optExtAttachment.get();
			Optional<ExtAttachmentArtifact> optExtAttachmentArtifact = extAttachment.getLinkedArtifacts().stream().filter(candidate -> candidate.getId().equals(attachmentArtifactId)).findFirst();
			// Reached when the query found an attachment but its loaded collection holds no
			// artifact with that id.
			if (optExtAttachmentArtifact.isEmpty()) {
				result = new Failure(String.format("Cannot find an attachment artifact with ID %s linked with attachment with ID %s", attachmentArtifactId, extAttachment.getId()));
			} else {
				// The artifact is removed from the attachment's collection and the whole
				// attachment is saved, so the change is written through the aggregate rather than
				// by deleting the artifact directly.
				extAttachment.getLinkedArtifacts().remove(optExtAttachmentArtifact.get());
				this.extAttachmentRepository.save(extAttachment);
				result = new Success(attachmentArtifactId);
			}
		}
		
		return result;
		
	}

}
