/*
 * Declares a work item client whose methods all address a work item by a URL string and may fail
 * with AuthenticationRequired or IOException. It covers creating work items, setting a description
 * from attachment data, finding, creating and updating an attachment, and creating or deleting
 * internal links. IPolarionClientFactory builds instances from a friend and a
 * PolarionAttachmentConfiguration.
 */
package fr.brarivan.perseus.server.polarion.domain.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

/**
 * Extends Closeable, so each client obtained from the factory should be closed, for example with
 * try-with-resources.
 */
public interface IPolarionClient extends Closeable {
    String createWorkItem(String workItemUrl, String defaultWorkItemType) throws AuthenticationRequired, IOException;

    void updateWorkItemDescription(String workItemUrl, String existingWorkItemId, IAttachmentData data) throws AuthenticationRequired, IOException;

    Optional<String> findWorkItemAttachmentId(String workItemUrl, String workItemId) throws AuthenticationRequired, IOException;

    String createWorkItemAttachment(String workItemUrl, String workItemId, IAttachmentData data) throws AuthenticationRequired, IOException;

    void updateWorkItemAttachment(String workItemUrl, String workItemUri, String attachmentId, IAttachmentData data) throws AuthenticationRequired, IOException;

    String createInternalLink(String workItemUrl, String internalLinkType, String newValue) throws IOException, AuthenticationRequired;

    void deleteInternalLink(String workItemUrl, String internalLinkType, String attachmentUrl) throws IOException, AuthenticationRequired;

}
