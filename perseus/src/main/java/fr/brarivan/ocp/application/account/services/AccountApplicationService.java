/*
 * Exposes account reads and admin-only account changes, and turns domain results into payloads for
 * the caller. Reads go through the search service and are converted to DTOs by the mapper. Writes
 * call the creation or update service and wrap the returned IResult in an ErrorPayload carrying
 * the failure message or in a SuccessPayload, both keyed by the input id. Each public method runs
 * in its own Spring transaction and is guarded by a PreAuthorize expression that is checked before
 * the body runs.
 */
package fr.brarivan.ocp.application.account.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.CreateAccountInput;
import fr.brarivan.ocp.application.account.dto.EditAccountEnablementInput;
import fr.brarivan.ocp.application.account.dto.ResetAccountPasswordInput;
import fr.brarivan.ocp.application.account.services.api.IAccountApplicationService;
import fr.brarivan.ocp.application.account.services.api.IAccountCreationApplicationService;
import fr.brarivan.ocp.application.account.services.api.IAccountUpdateApplicationService;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountApplicationService implements IAccountApplicationService, IAccountCreationApplicationService, IAccountUpdateApplicationService {

    private final IRoleSearchService roleSearchService;

    private final IAccountCreationService accountCreationService;

    private final IAccountSearchService accountSearchService;

    private final IAccountUpdateService accountUpdateService;

    private final IAccountMapper accountMapper;

    private final IOCPMessageService messageService;

    /**
     * All six collaborators are required; a null one makes construction fail with a
     * NullPointerException.
     */
    public AccountApplicationService(IRoleSearchService roleSearchService, IAccountCreationService accountCreationService, IAccountSearchService accountSearchService, IAccountUpdateService accountUpdateService, IAccountMapper accountMapper, IOCPMessageService messageService) {
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.accountCreationService = Objects.requireNonNull(accountCreationService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountUpdateService = Objects.requireNonNull(accountUpdateService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * Runs in a read-only transaction, and the permission expression gets the requested username
     * as its target. An unknown username yields an empty Optional rather than an error payload.
     */
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#username, 'Account', 'read')")
    @Override
    public Optional<AccountDTO> findByUsername(String username) {
        return this.accountSearchService.findByUsername(username).map(this.accountMapper::toDTO);
    }

    /**
     * Page.map converts each account with the mapper and keeps the source page's number, size and
     * total. The permission check uses a null target, so it governs listing accounts as a whole
     * rather than any one account.
     */
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'Account', 'list')")
    @Override
    public Page<AccountDTO> findAll(Pageable pageable) {
        return this.accountSearchService.findAll(pageable).map(this.accountMapper::toDTO);
    }

    /**
     * Only callers holding ROLE_Server Admin may create accounts, because Spring adds the ROLE_
     * prefix to the name given to hasRole.
     */
    @Transactional
    @PreAuthorize("hasRole('Server Admin')")
    @Override
    public IPayload createAccount(CreateAccountInput input) {
        IPayload payload = null;

        // Starts as a failure with the generic unexpected-error message, so when no role named
        // Viewer exists the caller gets that error and no account is created.
        IResult<Account> result = new Failure<>(this.messageService.unexpectedError());
        Optional<Role> optionalViewerRole = this.roleSearchService.findByName("Viewer");
        if (optionalViewerRole.isPresent()) {
            Role defaultRole = optionalViewerRole.get();
            // Every new account gets the Viewer role as its default; the username, password and
            // confirmation come from the input, which is also passed whole.
            result = this.accountCreationService.createPasswordBasedAccount(input, input.username(), defaultRole.getId(), input.password(), input.passwordConfirmation());
        }
        // The payload echoes the input id so the client can match the response to its request.
        if (result instanceof Failure<Account> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success) {
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }

    @Transactional
    @PreAuthorize("hasRole('Server Admin')")
    @Override
    public IPayload editAccountEnablement(EditAccountEnablementInput input) {
        IPayload payload = null;

        // Enables or disables the named account, and the outcome is wrapped the same way as in
        // createAccount.
        IResult<Void> result = this.accountUpdateService.editAccountEnablement(input,  input.username(), input.enabled());

        if (result instanceof Failure<Void> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success) {
            payload = new SuccessPayload(input.id());
        }

        return payload;
    }

    @Transactional
    @PreAuthorize("hasRole('Server Admin')")
    @Override
    public IPayload resetAccountPassword(ResetAccountPasswordInput input) {
        IPayload payload = null;

        // The password and its confirmation are forwarded as given, with no comparison or check
        // made here.
        IResult<Void> result = this.accountUpdateService.resetAccountPassword(input,  input.username(), input.password(), input.passwordConfirmation());

        if (result instanceof Failure<Void> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success) {
            payload = new SuccessPayload(input.id());
        }

        return payload;
    }

}
