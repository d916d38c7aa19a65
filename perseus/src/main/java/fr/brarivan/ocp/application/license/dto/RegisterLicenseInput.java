package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The input used to register a new license on the application.
 *
 * @param id The mutation id
 * @param title the title of the license
 * @param description the description of the license
 * @param content the content of the license
 */
public record RegisterLicenseInput(
    @NotNull UUID id,
    @NotNull String title,
    @NotNull String description,
    @NotNull
        String content)
    implements IInput {

  /**
   * Overrides the IInput accessor; this id is echoed in both the error and the success payload.
   */
  @Override
  @NotNull
  public UUID id() {
    return this.id;
  }

  @NotNull
  public String title() {
    return this.title;
  }

  @NotNull
  public String description() {
    return this.description;
  }

  /**
   * Passed unchanged to the registration service together with the title and description.
   */
  @NotNull
  public String content() {
    return this.content;
  }
}
