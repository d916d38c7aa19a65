package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * A service which handles the deletion of external attachments and their 
 * artifacts.
 * 
 */
public interface IExtAttachmentDeletionService {

	/**
	 * Deletes the external attachment for the given id with the given cause.
	 * 
	 * @param id the id of the external attachment
	 * @param cause the cause of the deletion
	 * @return an UUID wrapped inside an IResult 
	 */
	IResult<UUID> deleteExtAttachment(UUID id, ICause cause);

	/**
	 * Deletes the external attachment artifact for the given id with the given 
	 * cause.
	 * 
	 * @param id the id of the external attachment artifact to delete
	 * @param cause the cause of the deletion
	 * @return an UUID wrapped inside an IResult 
	 */
	IResult<UUID> deleteExtAttachmentArtifact(UUID id, ICause cause);

}
