package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

/**
 * The meta description of a license.
 *
 * @param id the internal unique id of a license
 * @param title the title of a license to display
 * @param description a detailed description of the license
 * @param createdOn the creation date of the license
 * @param lastModifiedOn the date when the license was last modified
 */
public record LicenseDTO(
    @NotNull UUID id,
    @NotNull String title,
    @NotNull String description,
    @NotNull Instant createdOn,
    @NotNull
        Instant lastModifiedOn) {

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

  @NotNull
  public Instant createdOn() {
    return this.createdOn;
  }

  /**
   * Both timestamps are copied from the domain License by LicenseMapper and are never computed
   * here.
   */
  @NotNull
  public Instant lastModifiedOn() {
    return this.lastModifiedOn;
  }
}
