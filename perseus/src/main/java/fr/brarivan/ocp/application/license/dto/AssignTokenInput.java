package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The input used to assign a token to an account.
 *
 * @param id The mutation id
 * @param tokenId The id of the assigned token
 * @param username The username of the account
 */
public record AssignTokenInput(
    @NotNull UUID id,

    @NotNull UUID tokenId,

    @NotNull String username)
    implements IInput {

  /**
   * Overrides the IInput accessor, so this id is the one carried back in the payloads built for
   * this mutation.
   */
  @Override
  @NotNull
  public UUID id() {
    return this.id;
  }

  public @NotNull UUID tokenId() {
    return this.tokenId;
  }

  public @NotNull String username() {
    return this.username;
  }
}
