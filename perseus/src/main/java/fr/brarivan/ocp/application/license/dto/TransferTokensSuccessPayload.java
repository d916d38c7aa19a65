/*
 * Mutation result that carries an id and lists the role and account pairs transferred and those
 * left untransferred.
 */
package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record TransferTokensSuccessPayload(
		@NotNull UUID id,
		@NotNull List<TransferDTO> transferred,
		@NotNull List<NoTransferDTO> notTransferred
) implements IPayload {
}
