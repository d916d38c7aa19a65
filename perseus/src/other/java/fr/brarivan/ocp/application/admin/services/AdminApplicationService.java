/*
 * Transfers ownership of project teams from one account to another, for server admins only. Both
 * usernames are resolved to accounts through the search service. Only when both accounts exist
 * does it call the ownership transfer service with their ids, wrapping the resulting IResult in an
 * ErrorPayload or a SuccessPayload keyed by the input id. The whole operation runs in one
 * transaction.
 */
package fr.brarivan.ocp.application.admin.services;

import fr.brarivan.ocp.application.admin.dto.TransferOwnershipInput;
import fr.brarivan.ocp.application.admin.services.api.IAdminApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectTeamOwnershipTransferService;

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
public class AdminApplicationService implements IAdminApplicationService {

    private final IAccountSearchService accountSearchService;

    private final IProjectTeamOwnershipTransferService projectTeamOwnershipTransferService;

    public AdminApplicationService(IAccountSearchService accountSearchService, IProjectTeamOwnershipTransferService projectTeamOwnershipTransferService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.projectTeamOwnershipTransferService = Objects.requireNonNull(projectTeamOwnershipTransferService);
    }

    /**
     * Only holders of ROLE_Server Admin may transfer ownership, and this check runs before either
     * account lookup.
     */
    @Transactional
    @PreAuthorize("hasRole('Server Admin')")
    @Override
    public IPayload transferOwnership(TransferOwnershipInput input) {
        IPayload payload = null;
        
        // Both lookups always run, even when the first one misses, and the single error message
        // below does not say which username was unknown.
        Optional<Account> optionalCurrentOwner = this.accountSearchService.findByUsername(input.currentOwner());
        Optional<Account> optionalNewOwner = this.accountSearchService.findByUsername(input.newOwner());

        // When either username matches no account an error payload is returned and nothing is
        // transferred.
        if (optionalCurrentOwner.isPresent() && optionalNewOwner.isPresent()) {
            Account currentOwner = optionalCurrentOwner.get();
            Account newOwner = optionalNewOwner.get();

            // Account ids, not usernames, go to the domain service, and the input is passed along
            // too. For example, with currentOwner u1 and newOwner u2 both found, their ids are
            // sent, and a Failure from the service reaches the client as its message.
            IResult<Void> result = this.projectTeamOwnershipTransferService.transferOwnership(input, currentOwner.getId(), newOwner.getId());

            if (result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success) {
                payload = new SuccessPayload(input.id());
            }
        } else {
            payload = new ErrorPayload(input.id(), "No account matches the given username");
        }

        return payload;
    }
}
