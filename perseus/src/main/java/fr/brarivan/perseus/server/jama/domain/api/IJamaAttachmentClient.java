package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import java.io.IOException;
import java.net.URI;

/**
 * Client to manage attachments of JAMA items.
 */
public interface IJamaAttachmentClient {

	/**
	 * Create a new attachment.
	 * 
	 * @param friend
	 *            the JAMA server
	 * @param itemURI
	 *            the URI of the item to attach
	 * @param documentFileName
	 *            the file name of the attachment
	 * @return the created attachment
	 * @throws AuthenticationRequired
	 * @throws IOException
	 */
	String createAttachment(OAuthFriend friend, URI itemURI, String documentFileName)
			throws AuthenticationRequired, IOException;

	/**
	 * Update the name of an attachment.
	 * 
	 * @param friend
	 *            the JAMA server
	 * @param friendStaticPaths
	 *            the static paths of the JAMA server
	 * @param attachmentId
	 *            the id of the Jama element to update
	 * @param newName
	 *            the new name of the file
	 */
	void updateAttachmentName(OAuthFriend friend, URI friendStaticPaths, String attachmentId, String newName)
			throws AuthenticationRequired, IOException;

	/**
	 * Upload the data of an attachment.
	 * 
	 * @param friend
	 *            the JAMA server
	 * @param friendStaticPaths
	 *            the static paths of the JAMA server
	 * @param attachmentId
	 *            the identifier of the Jama document
	 * @param attachmentData
	 *            the data to send
	 */
	void uploadAttachmentData(OAuthFriend friend, URI friendStaticPaths, String attachmentId,
			IAttachmentData attachmentData)
			throws AuthenticationRequired, IOException;

	/**
	 * Link the attachment to an item.
	 * @param friend
	 *            the JAMA server
	 */
	void addAttachmentLink(OAuthFriend friend, URI friendStaticPaths, String attachmentId, String itemId)
			throws AuthenticationRequired, IOException;

	/**
	 * Unlink the attachment from an item.
	 * @param friend
	 *            the JAMA server
	 */
	void deleteAttachmentLink(OAuthFriend friend, URI friendStaticPaths, String attachmentId, String itemId)
			throws AuthenticationRequired, IOException;

}
