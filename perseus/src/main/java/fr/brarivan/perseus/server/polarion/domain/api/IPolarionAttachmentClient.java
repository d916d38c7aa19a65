/*
 * Declares attachment operations on a work item, each run on behalf of an OAuthFriend within a
 * project, and each allowed to fail with AuthenticationRequired or IOException. createAttachment
 * returns a String. The rename, data upload and link methods all take an attachmentId String, so a
 * caller needs an attachment id before it can use them.
 */
package fr.brarivan.perseus.server.polarion.domain.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

import java.io.IOException;
import java.net.URI;

public interface IPolarionAttachmentClient {

    String createAttachment(OAuthFriend oAuthFriend, String projectId, URI workItemUri, String fileName) throws AuthenticationRequired, IOException;

    void updateAttachmentName(OAuthFriend oAuthFriend, String projectId, URI workItemUri, String attachmentId, String fileName) throws AuthenticationRequired, IOException;

    void uploadAttachmentData(OAuthFriend friend, String projectId, URI uri, String attachmentId, IAttachmentData newValue) throws AuthenticationRequired, IOException;

    /**
     * Link methods take both the work item URI and a workItemId string, besides the attachment id.
     */
    void addAttachmentLink(OAuthFriend oAuthFriend, String projectId, URI workItemUri, String workItemId, String attachmentId) throws AuthenticationRequired, IOException;

    void deleteAttachmentLink(OAuthFriend oAuthFriend, String projectId, URI workItemUri, String workItemId, String attachmentId) throws AuthenticationRequired, IOException;
}
