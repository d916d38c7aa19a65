/*
 * Declares a client for a remote Jama server that reads items, projects, links, types and
 * activities, creates and deletes links, and manages attachments; every call can fail with
 * IOException or AuthenticationRequired. It extends Closeable, so whoever obtains one should close
 * it, for example with try-with-resources.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.dto.JamaActivityDTO;
import fr.brarivan.perseus.server.jama.dto.JamaItemDTO;
import fr.brarivan.perseus.server.jama.dto.JamaLinkDTO;
import fr.brarivan.perseus.server.jama.dto.JamaProjectDTO;
import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface IJamaClient extends Closeable {

    JamaItemDTO getItem(int itemId) throws IOException, AuthenticationRequired;

    List<JamaItemDTO> getItems(int projectId) throws IOException, AuthenticationRequired;

    List<JamaProjectDTO> getProjects() throws IOException, AuthenticationRequired;

    List<JamaLinkDTO> getLinks(int itemId) throws IOException, AuthenticationRequired;

    List<JamaTypeDTO> getTypes() throws IOException, AuthenticationRequired;

    /**
     * The date bounds are passed as strings; an empty type Optional means no activity type was
     * given.
     */
    List<JamaActivityDTO> getActivities(int itemId, String beforeDate, String afterDate, Optional<String> type)
            throws IOException, AuthenticationRequired;

    /**
     * Returns the new link's id as an int, the kind of id deleteLink takes as linkId.
     */
    int createLink(int projectId, String jamaLinkTypeURI, String jamaItemURI) throws IOException, AuthenticationRequired;

    void deleteLink(int projectId, int linkId) throws IOException, AuthenticationRequired;

    /**
     * Returns an int attachment id, the kind of id that uploadAttachmentFile and
     * addAttachmentToItem then take.
     */
    int createAttachment(int projectId, String link) throws AuthenticationRequired, IOException;

    void uploadAttachmentFile(int attachmentId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException;

    void addAttachmentToItem(int projectId, int attachmentId) throws AuthenticationRequired, IOException;

    void deleteAttachmentFromItem(int projectId, int attachmentId) throws AuthenticationRequired, IOException;

    Set<Integer> getItemAttachments(int projectId) throws AuthenticationRequired, IOException;

}
