/*
 * Success reply to a close request. It carries the request id and a job id, both required
 * non-null, plus an optional message.
 */
package fr.brarivan.perseus.server.services.api.transactions.graphql;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record CloseTransactionSuccessPayload(UUID id, String jobId, String message) implements IPayload {
    public CloseTransactionSuccessPayload(UUID id, String jobId, String message) {
        this.id = Objects.requireNonNull(id);
        this.jobId = Objects.requireNonNull(jobId);
        this.message = message;
    }
}
