package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The payload returned when the mutation to register a license succeeded.
 *
 * @param id The mutation id
 * @param license The registered license
 */
public record RegisterLicenseSuccessPayload(
    @NotNull UUID id,
    @NotNull LicenseDTO license)
    implements IPayload {

  /**
   * Same mutation id as the RegisterLicenseInput that produced this payload.
   */
  @NotNull
  public UUID id() {
    return this.id;
  }

  /**
   * Built by LicenseMapper from the License returned inside the Success result.
   */
  @NotNull
  public LicenseDTO license() {
    return this.license;
  }
}
