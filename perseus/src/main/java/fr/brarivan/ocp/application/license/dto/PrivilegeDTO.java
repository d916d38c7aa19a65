package fr.brarivan.ocp.application.license.dto;

import jakarta.validation.constraints.NotNull;

/**
 * The meta description of a capability that can be assigned to a token.
 *
 * @param id the internal identifier of the privilege
 * @param name the name of the privilege
 * @param description the description of the privilege
 */
public record PrivilegeDTO(
    @NotNull String id,
    @NotNull String name,
    @NotNull String description) {

  /**
   * The id is a String, not a UUID, matching the identifier type of the domain Privilege.
   */
  @NotNull
  public String id() {
    return this.id;
  }

  @NotNull
  public String name() {
    return this.name;
  }

  @NotNull
  public String description() {
    return this.description;
  }
}
