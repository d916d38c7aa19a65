/*
 * Mutation input naming the source and target licenses, with a flag for whether replaced tokens
 * are removed.
 */
package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record TransferTokensInput(
		@NotNull UUID id,
		@NotNull UUID sourceLicenseId,
		@NotNull UUID targetLicenseId,
		boolean removeReplacedTokens
) implements IInput {
}
