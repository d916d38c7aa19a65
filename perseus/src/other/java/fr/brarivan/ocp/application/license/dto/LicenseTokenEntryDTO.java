package fr.brarivan.ocp.application.license.dto;

import fr.brarivan.ocp.application.account.dto.AccountDTO;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * The meta description of a license token.
 *
 * @param id The internal unique id of a license token
 * @param title the title of the token
 * @param description the description of the token
 * @param privileges the list of privileges
 * @param totalTokenCount the total number of tokens
 * @param unassignedTokenCount the remaining number of tokens
 * @param assignedTo the list of accounts using this token
 * @param startDate the start date of the token validity
 * @param endDate the end date of the token validity
 * @param createdOn the creation date of the token
 * @param lastModifiedOn the date when the token was last modified
 */
public record LicenseTokenEntryDTO(
    @NotNull UUID id,
    @NotNull String title,
    @NotNull String description,
    @NotNull
        List<PrivilegeDTO> privileges,
    int totalTokenCount,
    int unassignedTokenCount,
    @NotNull
        List<AccountDTO> assignedTo,
    @NotNull Instant startDate,
    @NotNull Instant endDate,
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

  /**
   * Returned as given; LicenseApplicationService builds this list sorted case-insensitively by
   * privilege name.
   */
  @NotNull
  public List<PrivilegeDTO> privileges() {
    return this.privileges;
  }

  /**
   * Holds only accounts found by the account lookup, sorted case-insensitively by username, so it
   * may be shorter than the number of assignments.
   */
  @NotNull
  public List<AccountDTO> assignedTo() {
    return this.assignedTo;
  }

  @NotNull
  public Instant startDate() {
    return this.startDate;
  }

  @NotNull
  public Instant endDate() {
    return this.endDate;
  }

  @NotNull
  public Instant createdOn() {
    return this.createdOn;
  }

  @NotNull
  public Instant lastModifiedOn() {
    return this.lastModifiedOn;
  }
}
