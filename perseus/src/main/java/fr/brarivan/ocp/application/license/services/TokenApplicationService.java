/*
 * Assigns or revokes a license token for an account named by username and returns a payload for
 * the request. Both operations require the License edit permission and run in a transaction. Each
 * resolves the username to an account, hands the input, token id and account id to the domain
 * token update service, and converts its Failure or Success into an ErrorPayload or
 * SuccessPayload.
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

@Service
public class TokenApplicationService implements ITokenApplicationService {

    private final IAccountSearchService accountSearchService;

    private final ITokenUpdateService tokenUpdateService;

    private final IOCPMessageService messageService;

    public TokenApplicationService(IAccountSearchService accountSearchService, ITokenUpdateService tokenUpdateService,
            IOCPMessageService messageService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.tokenUpdateService = Objects.requireNonNull(tokenUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(null, 'License', 'edit')")
    public IPayload assignToken(AssignTokenInput input) {
        // Stays null, and null is returned, if the update result is neither a Failure nor a
        // Success.
        IPayload payload = null;

        // The username is resolved first, and the token service is called only when an account
        // exists, since it needs the account id.
        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.username());
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            // The input object itself goes along as the first argument, beside the token id and
            // the account id.
            IResult<Void> result = this.tokenUpdateService.assignToken(input, input.tokenId(), account.getId());
            if (result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success<Void>) {
                payload = new SuccessPayload(input.id());
            }
        } else {
            // An unknown username yields an ErrorPayload carrying the message service's not-found
            // text, and no token is touched.
            payload = new ErrorPayload(input.id(), this.messageService.notFound());
        }

        return payload;
    }

    /**
     * Follows the same lookup and result conversion as assignToken, but calls revokeToken on the
     * update service.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(null, 'License', 'edit')")
    public IPayload revokeToken(RevokeTokenInput input) {
        IPayload payload = null;

        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.username());
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            IResult<Void> result = this.tokenUpdateService.revokeToken(input, input.tokenId(), account.getId());
            if (result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success<Void>) {
                payload = new SuccessPayload(input.id());
            }
        } else {
            // Same not-found handling as for assignment: no revoke call is made.
            payload = new ErrorPayload(input.id(), this.messageService.notFound());
        }

        return payload;
    }
}
