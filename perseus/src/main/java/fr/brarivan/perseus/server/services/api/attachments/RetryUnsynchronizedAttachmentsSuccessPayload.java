/*
 * Reports that the retry of unsynchronized attachments succeeded; the compact constructor rejects
 * a null payload id.
 */
package fr.brarivan.perseus.server.services.api.attachments;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record RetryUnsynchronizedAttachmentsSuccessPayload(
    UUID id
) implements IPayload {
    public RetryUnsynchronizedAttachmentsSuccessPayload {
        Objects.requireNonNull(id);
    }

}
