package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The input used to delete a given license.
 *
 * @param id The mutation id
 * @param licenseId The id of the license to delete
 */
public record DeleteLicenseInput(
    @NotNull UUID id,
    @NotNull UUID licenseId)
    implements IInput {

  /**
   * Overrides the IInput accessor; this mutation id, not licenseId, is the one echoed in the
   * returned payload.
   */
  @Override
  @NotNull
  public UUID id() {
    return this.id;
  }

  public @NotNull UUID licenseId() {
    return this.licenseId;
  }
}
