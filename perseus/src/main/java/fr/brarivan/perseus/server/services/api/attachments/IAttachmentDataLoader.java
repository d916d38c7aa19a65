/*
 * Looks up attachment data from a file path and an artifact kind, returning an empty Optional when
 * nothing is found.
 */
package fr.brarivan.perseus.server.services.api.attachments;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;

import java.util.Optional;

public interface IAttachmentDataLoader {
    Optional<IAttachmentData> findAttachmentData(String filePath, String artifactKind);
}
