package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * A service which handles the retry of operations on external attachments and 
 * their artifacts.
 * 
 */
public interface IExtAttachmentRetryService {
	
	/**
	 * Tries to resend to the external system the create operation of an attachment
	 * and the values of its data and title.
	 * 
	 * @param extAttachmentId the id of the external attachment
	 * @param cause the cause of the replay
	 * @return an external attachment wrapped inside an IResult
	 * @throws AuthenticationRequired if the association with the external system no longer exists or the operation
	 * failed because of the external system contract.
	 */
	IResult<ExtAttachment> retryUnsynchronizedAttachment(UUID extAttachmentId, ICause cause) throws AuthenticationRequired;

	/**
	 * Tries to resend to the external system the operation to attach the given artifact to the 
	 * attachment identified by the given external attachment id.
	 * 
	 * @param extAttachmentArtifactId the id of the external attachment artifact
	 * @param cause the cause of the replay
	 * @return an external attachment artifact wrapped inside an IResult
	 * @throws AuthenticationRequired if the association with the external system no longer exists or the operation
	 * failed because of the external system contract.
	 */
	IResult<ExtAttachmentArtifact> retryUnsynchronizedAttachmentArtifact(UUID extAttachmentArtifactId, ICause cause) throws AuthenticationRequired;
}
