/*
 * Declares the operations that keep an external attachment in step with model objects: creating
 * it, updating its data and links, and retrying each of these. A synchronizer exposes the OAuth
 * friend and association URI it works with.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachmentArtifact;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;

import java.net.URI;
import java.util.Set;

import org.eclipse.sirius.components.events.ICause;

public interface IExtAttachmentSynchronizer {
	
	IOAuthFriend getFriend();
	
	URI getAssociationUri();

	/**
	 * Lets a caller test whether this synchronizer handles a given URL string.
	 */
	boolean supportsUrl(String url);
	
	ExtAttachment createAttachment(IModelObjectID modelObjectID, IAttachmentData attachmentData, ICause cause);
	
	void updateAttachmentData(ExtAttachment extAttachment, IAttachmentData attachmentData, ICause cause);
	
	/**
	 * Receives both the earlier URL set and the new artifact set for one attachment.
	 */
	void updateAttachmentLinks(ExtAttachment attachment, Set<String> previousUrls, Set<ExtAttachmentArtifact> newArtifacts, ICause cause);

	/**
	 * Only the retry operations declare the checked AuthenticationRequired; the create and update
	 * methods declare no checked exception.
	 */
	void retryCreateAttachment(ExtAttachment attachment, IAttachmentData withData, ICause cause) throws AuthenticationRequired;
	
	void retryUpdateAttachmentData(ExtAttachment attachment, IAttachmentData withData, ICause cause) throws AuthenticationRequired;
	
	void retryCreateAttachmentLink(ExtAttachment attachment, ExtAttachmentArtifact artifact, ICause cause) throws AuthenticationRequired;
	
	void retryDeleteAttachmentLink(ExtAttachment attachment, ExtAttachmentArtifact artifact, ICause cause) throws AuthenticationRequired;
}
