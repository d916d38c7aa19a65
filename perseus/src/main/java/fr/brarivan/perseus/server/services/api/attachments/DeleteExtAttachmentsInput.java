/*
 * Carries a request to delete external attachments of one model within an editing context,
 * selected by attachment ids and attachment artifact ids.
 */
package fr.brarivan.perseus.server.services.api.attachments;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record DeleteExtAttachmentsInput(
    UUID id,
    String editingContextId,
    long modelId,
    List<UUID> attachmentIds,
    List<UUID> attachmentArtifactIds
) implements IInput {

    /**
     * Rejects null references; modelId is primitive, and empty lists are accepted.
     */
    public DeleteExtAttachmentsInput {
        Objects.requireNonNull(id);
        Objects.requireNonNull(editingContextId);
        Objects.requireNonNull(attachmentIds);
        Objects.requireNonNull(attachmentArtifactIds);
    }
}
