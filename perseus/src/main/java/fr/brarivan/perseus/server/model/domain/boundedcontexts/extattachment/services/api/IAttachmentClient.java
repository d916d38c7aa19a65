package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.io.IOException;
import java.net.URI;

/**
 * A client of an external system to which diagrams can be attached. 
 * 
 * Provides the necessary operations to synchronise a diagram image with its attached entity 
 * on the external system.
 * 
 */
public interface IAttachmentClient {
	
	/**
	 * Attempts to create an attachment with the given name with the external system.
	 * 
	 * @param uri the base URI of the attached entity for which the attachment is created
	 * @param attachmentName the name of the attachment being created
	 * @return the attachment id of the attachment, which is used to update its data
	 * @throws AuthenticationRequired if the association with the external system no longer exists or the operation
	 * failed because of the external system contract.
	 * @throws IOException if a network error happens
	 */
	public String createAttachment(IOAuthFriend oauthFriend, URI uri, String attachmentName) throws AuthenticationRequired, IOException;
	
	/**
	 * Renames an existing attachment identified by the id returned by createAttachment.
	 */
	public void updateAttachmentName(IOAuthFriend oauthFriend, URI uri, String attachmentId, String attachmentName) throws AuthenticationRequired, IOException;
	
	/**
	 * Sends the image bytes for an existing attachment; the same exceptions as createAttachment
	 * apply.
	 */
	public void uploadAttachmentData(IOAuthFriend oauthFriend, URI uri, String attachmentId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException;
	
	/**
	 * Links the given url to the attachment on the external system.
	 */
	public void addAttachmentLink(IOAuthFriend oauthFriend, URI uri, String attachmentId, String url) throws AuthenticationRequired, IOException;
	
	/**
	 * Removes a link earlier added with addAttachmentLink for the same url.
	 */
	public void deleteAttachmentLink(IOAuthFriend oauthFriend, URI uri, String attachmentId, String url) throws AuthenticationRequired, IOException;
}
