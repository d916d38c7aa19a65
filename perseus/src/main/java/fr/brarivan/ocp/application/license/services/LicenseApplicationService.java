/*
 * Serves license reads and license mutations by turning domain results into DTOs and payloads.
 * Reads run in read-only transactions and map entities through the license and account mappers.
 * Token entries are built in three steps: collect the privilege and account ids of all of a
 * license's tokens, fetch each set once, then match them to each token in memory. Role names are
 * looked up one token at a time. Each entry's remaining count is the total count minus the number
 * of assignments, so a token with 10 seats and 3 assignments reports 7. Register and delete
 * forward their input to domain services and wrap the IResult as a payload keyed by the input id.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.license.dto.DeleteLicenseInput;
import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;
import fr.brarivan.ocp.application.license.dto.PrivilegeDTO;
import fr.brarivan.ocp.application.license.dto.RegisterLicenseInput;
import fr.brarivan.ocp.application.license.dto.RegisterLicenseSuccessPayload;
import fr.brarivan.ocp.application.license.services.api.ILicenseApplicationService;
import fr.brarivan.ocp.application.license.services.api.ILicenseMapper;
import fr.brarivan.ocp.application.license.services.api.ILicenseRegistrationApplicationService;
import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Privilege;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.TokenAssignment;
import fr.brarivan.ocp.domain.boundedcontexts.license.TokenPrivilege;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseRegistrationService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.IPrivilegeSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service that turns license and token domain results into DTOs and mutation payloads;
 * mutations need the Server Admin role and run in a transaction.
 */
@Service
public class LicenseApplicationService implements ILicenseApplicationService, ILicenseRegistrationApplicationService {

  /**
   * Batch-loads the accounts named by token assignments, fetched once for all tokens of a license
   * rather than once per token.
   */
  private final IAccountSearchService accountSearchService;

  /**
   * Source of both the single-license lookup and the paged listing.
   */
  private final ILicenseSearchService licenseSearchService;

  /**
   * Supplies every token of one license, which is the starting point for the token entry listing.
   */
  private final ITokenSearchService tokenSearchService;

  /**
   * Batch-loads privileges by their string ids, collected from every token's privilege references.
   */
  private final IPrivilegeSearchService privilegeSearchService;

  /**
   * Performs the registration and reports the outcome as an IResult instead of throwing.
   */
  private final ILicenseRegistrationService licenseRegistrationService;

  /**
   * Performs the deletion and reports the outcome as an IResult instead of throwing.
   */
  private final ILicenseDeletionService licenseDeletionService;

  /**
   * Converts License entities to LicenseDTO, both for reads and for the payload of a successful
   * registration.
   */
  private final ILicenseMapper licenseMapper;

  /**
   * Converts each matched account to an AccountDTO, after which the list is ordered by username.
   */
  private final IAccountMapper accountMapper;

  /**
   * Queried once for each token that has a role, so this lookup is not batched like privileges and
   * accounts.
   */
  private final IRoleSearchService roleSearchService;

  /**
   * Every collaborator is checked for null here, so faulty wiring fails with a
   * NullPointerException at construction rather than on the first request.
   */
  public LicenseApplicationService(IAccountSearchService accountSearchService,
      ILicenseSearchService licenseSearchService, ITokenSearchService tokenSearchService,
      IPrivilegeSearchService privilegeSearchService,
      ILicenseRegistrationService licenseRegistrationService,
      ILicenseDeletionService licenseDeletionService, ILicenseMapper licenseMapper,
      IAccountMapper accountMapper, IRoleSearchService roleSearchService) {
    this.accountSearchService = Objects.requireNonNull(accountSearchService);
    this.licenseSearchService = Objects.requireNonNull(licenseSearchService);
    this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
    this.privilegeSearchService = Objects.requireNonNull(privilegeSearchService);
    this.licenseRegistrationService = Objects.requireNonNull(licenseRegistrationService);
    this.licenseDeletionService = Objects.requireNonNull(licenseDeletionService);
    this.licenseMapper = Objects.requireNonNull(licenseMapper);
    this.accountMapper = Objects.requireNonNull(accountMapper);
    this.roleSearchService = Objects.requireNonNull(roleSearchService);
  }

  /**
   * Returns an empty Optional when no license has this id; the mapper runs only on a license that
   * is found.
   */
  @Override
  @Transactional(readOnly = true)
  public Optional<LicenseDTO> findById(UUID licenseId) {
    // @formatter:off
    return this.licenseSearchService.findById(licenseId)
        .map(this.licenseMapper::toDTO);
    // @formatter:on
  }

  /**
   * Page.map converts only the content and keeps the paging data, such as the total and the page
   * number, from the search result.
   */
  @Override
  @Transactional(readOnly = true)
  public Page<LicenseDTO> findAll(PageRequest pageable) {
    // @formatter:off
    return this.licenseSearchService.findAll(pageable)
        .map(this.licenseMapper::toDTO);
    // @formatter:on
  }

  /**
   * Loads all privileges and accounts for every token of the license in two batched queries
   * instead of one per token, then matches them in memory.
   */
  @Override
  @Transactional(readOnly = true)
  public List<LicenseTokenEntryDTO> findAllTokenEnties(LicenseDTO license) {
    // With no tokens, both id lists are empty and an empty list is returned.
    List<Token> tokens = this.tokenSearchService.findAllByLicenseId(license.id());

    // @formatter:off
    List<String> privilegeIds = tokens.stream()
        .map(Token::getPrivileges)
        .flatMap(Collection::stream)
        .map(TokenPrivilege::getPrivilege)
        .map(AggregateReference::getId)
        .distinct()
        .toList();
    // @formatter:on
    List<Privilege> privileges = this.privilegeSearchService.findAllById(privilegeIds);

    // @formatter:off
    List<UUID> accountIds = tokens.stream()
        .map(Token::getAssignments)
        .flatMap(Collection::stream)
        .map(TokenAssignment::getAccount)
        .map(AggregateReference::getId)
        .distinct()
        .toList();
    // @formatter:on
    List<Account> accounts = this.accountSearchService.findAllById(accountIds);

    // @formatter:off
    return tokens.stream()
        .map(token -> this.toDTO(token, privileges, accounts))
        .sorted(Comparator.comparing(LicenseTokenEntryDTO::title, String.CASE_INSENSITIVE_ORDER))
        .toList();
    // @formatter:on
  }

  /**
   * Builds one entry from batched lookups. A privilege or account that the search did not return
   * is left out silently rather than raising an error.
   */
  private LicenseTokenEntryDTO toDTO(Token token, List<Privilege> privileges, List<Account> accounts) {
    // @formatter:off
    List<PrivilegeDTO> privilegeDTOs = privileges.stream()
        .filter(privilege -> token.getPrivileges()
                .stream()
                .anyMatch(tokenPrivilege -> tokenPrivilege.getPrivilege().getId()
                        .equals(privilege.getId()))
        )
        .map(privilege -> new PrivilegeDTO(privilege.getId(), privilege.getName(), privilege.getDescription()))
        .sorted(Comparator.comparing(PrivilegeDTO::name, String.CASE_INSENSITIVE_ORDER))
        .toList();
    // @formatter:on

    // @formatter:off
    List<AccountDTO> assignedTo = accounts.stream()
            .filter(account -> token.getAssignments()
                    .stream()
                    .anyMatch(tokenAssignment -> tokenAssignment.getAccount()
                            .getId()
                            .equals(account.getId())))
            .map(this.accountMapper::toDTO)
            .sorted(Comparator.comparing(AccountDTO::username, String.CASE_INSENSITIVE_ORDER))
            .toList();
    // @formatter:on

    // @formatter:off
    return new LicenseTokenEntryDTO(
        token.getId(),
        token.getTitle(),
        token.getDescription(),
        Optional.ofNullable(token.getRole()).flatMap(role -> this.roleSearchService.findById(role.getId())).map(role -> new RoleDTO(role.getName())).orElse(null),
        token.getTotalTokenCount(),
        token.getTotalTokenCount() - token.getAssignments().size(),
        assignedTo,
        token.getStartDate(),
        token.getEndDate(),
        token.getCreatedOn(),
        token.getLastModifiedOn());
    // @formatter:on
  }

  /**
   * Registration failures come back as an ErrorPayload carrying the service message rather than as
   * an exception.
   */
  @Override
  @Transactional
  @PreAuthorize("hasRole('Server Admin')")
  public IPayload registerLicense(RegisterLicenseInput input) {
    // Set in exactly one of the three branches below and returned once at the end.
    IPayload payload;
    // @formatter:off
    IResult<License> result = this.licenseRegistrationService.registerLicense(input,
        input.title(),
        input.description(),
        input.content());
    // @formatter:on
    if (result instanceof Failure<License> failure) {
      // The domain message is passed unchanged, and input.id() ties the error to the request that
      // caused it.
      payload = new ErrorPayload(input.id(), failure.message());
    } else if (result instanceof Success<License> success) {
      // success.data() is the newly registered License, mapped to a DTO so the caller gets the
      // stored values back.
      payload = new RegisterLicenseSuccessPayload(input.id(), this.licenseMapper.toDTO(success.data()));
    } else {
      // Reached only by an IResult that is neither Failure nor Success; the caller then receives
      // null.
      payload = null;
    }
    // Only the null fallback branch makes this null; both typed branches assign a non-null
    // payload.
    return payload;
  }

  /**
   * Requires the Server Admin role and runs in a read-write transaction, so a failure inside the
   * domain call can roll back the deletion.
   */
  @Override
  @Transactional
  @PreAuthorize("hasRole('Server Admin')")
  public IPayload deleteLicense(DeleteLicenseInput input) {
    // Set in exactly one of the three branches below and returned once at the end.
    IPayload payload;
    // The whole input is passed through as well as the license id, presumably as the mutation
    // context.
    IResult<Void> result = this.licenseDeletionService.deleteLicense(input, input.licenseId());
    // Failure is tested first and binds the variable only to read its message.
    if (result instanceof Failure<Void> failure) {
      // Uses the same error shape as registration, keyed by the mutation id rather than by the
      // license id.
      payload = new ErrorPayload(input.id(), failure.message());
    } else if (result instanceof Success) {
      // A plain SuccessPayload carries only the input id, because a deletion returns no data.
      payload = new SuccessPayload(input.id());
    } else {
      // Same null fallback as in registerLicense, for a result of another IResult kind.
      payload = null;
    }
    // Only the null fallback branch makes this null; a Failure or a Success always yields a
    // payload.
    return payload;
  }
}
