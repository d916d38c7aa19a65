/*
 * Assigns a token to an account, or revokes it from one, and turns the outcome into a mutation
 * payload. Both operations take the same path: look the account up by username, pass the input,
 * the token id and the account's id to the token update service, then map a Failure to an
 * ErrorPayload with its message and a Success to a SuccessPayload. An unknown username skips the
 * update and yields an ErrorPayload with the message service's not-found text. Every payload
 * carries the input's mutation id.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.license.dto.AssignTokenInput;
import fr.brarivan.ocp.application.license.dto.RevokeTokenInput;
import fr.brarivan.ocp.application.license.services.api.ITokenApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default application service used to assign/revoke a token on/from an account.
 *
 * @see ITokenApplicationService
 * @see AssignTokenInput
 * @see RevokeTokenInput
 * @see ITokenUpdateService
 * @see Account
 */
@Service
public class TokenApplicationService implements ITokenApplicationService {

  private final IAccountSearchService accountSearchService;

  private final ITokenUpdateService tokenUpdateService;

  private final IOCPMessageService messageService;

  public TokenApplicationService(IAccountSearchService accountSearchService,
      ITokenUpdateService tokenUpdateService, IOCPMessageService messageService) {
    // All three collaborators are required; a missing one fails construction with a
    // NullPointerException.
    this.accountSearchService = Objects.requireNonNull(accountSearchService);
    this.tokenUpdateService = Objects.requireNonNull(tokenUpdateService);
    this.messageService = Objects.requireNonNull(messageService);
  }

  /**
   * Spring Security checks the 'Server Admin' role before the body runs, and the lookup and the
   * assignment share one transaction, so a runtime exception from either rolls back the whole
   * call.
   */
  @Override
  @Transactional
  @PreAuthorize("hasRole('Server Admin')")
  public IPayload assignToken(AssignTokenInput input) {
    // Stays null if the update result is neither a Failure nor a Success, and null is then
    // returned.
    IPayload payload = null;
    Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.username());
    if (optionalAccount.isPresent()) {
      Account account = optionalAccount.get();
      // @formatter:off
      IResult<Void> result = this.tokenUpdateService.assignToken(input,
          input.tokenId(),
          account.getId());
      // @formatter:on
      if (result instanceof Failure<Void> failure) {
        payload = new ErrorPayload(input.id(), failure.message());
      } else if (result instanceof Success) {
        payload = new SuccessPayload(input.id());
      }
    } else {
      // Reached when no account has the given username; the token update service is not called.
      payload = new ErrorPayload(input.id(), this.messageService.notFound());
    }
    return payload;
  }

  /**
   * Same role check, transaction and payload mapping as assignToken, calling revokeToken on the
   * update service instead.
   */
  @Override
  @Transactional
  @PreAuthorize("hasRole('Server Admin')")
  public IPayload revokeToken(RevokeTokenInput input) {
    IPayload payload = null;
    Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.username());
    if (optionalAccount.isPresent()) {
      Account account = optionalAccount.get();
      // @formatter:off
      IResult<Void> result = this.tokenUpdateService.revokeToken(input,
              input.tokenId(),
              account.getId());
      // @formatter:on
      if (result instanceof Failure<Void> failure) {
        payload = new ErrorPayload(input.id(), failure.message());
      } else if (result instanceof Success) {
        payload = new SuccessPayload(input.id());
      }
    } else {
      payload = new ErrorPayload(input.id(), this.messageService.notFound());
    }
    return payload;
  }
}
