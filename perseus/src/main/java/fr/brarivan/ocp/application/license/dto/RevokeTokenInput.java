package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The input used to revoke a token from an account.
 *
 * @param id The mutation id
 * @param tokenId The id of the revoked token
 * @param username The username of the account
 */
public record RevokeTokenInput(
    @NotNull UUID id,
    @NotNull UUID tokenId,
    @NotNull String username)
    implements IInput {

  /**
   * Overrides the IInput accessor; this id is echoed in the payload whatever the outcome.
   */
  @Override
  public @NotNull UUID id() {
    return this.id;
  }

  public @NotNull UUID tokenId() {
    return this.tokenId;
  }

  /**
   * Resolved to an account by username before the revocation; an unknown username yields a
   * not-found error.
   */
  public @NotNull String username() {
    return this.username;
  }
}
