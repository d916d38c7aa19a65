/*
 * An empty record marked for removal; it holds no data.
 */
package fr.brarivan.ocp.application.admin.services;

import fr.brarivan.ocp.application.admin.dto.TransferOwnershipInput;
import fr.brarivan.ocp.application.admin.services.api.IAdminApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectTeamOwnershipTransferService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminApplicationService implements IAdminApplicationService {

    private final IAccountSearchService accountSearchService;
    private final IProjectTeamOwnershipTransferService projectTeamOwnershipTransferService;
    private final IOrganizationSearchService organizationSearchService;

    /**
     * All three services are required; a null one makes construction fail with a
     * NullPointerException.
     */
    public AdminApplicationService(IAccountSearchService accountSearchService, IProjectTeamOwnershipTransferService projectTeamOwnershipTransferService, IOrganizationSearchService organizationSearchService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.projectTeamOwnershipTransferService = Objects.requireNonNull(projectTeamOwnershipTransferService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
    }

    /**
     * Spring evaluates this before the body runs. The caller needs edit on the current owner's
     * account, and edit on the new owner either as an account or as an organization, since the
     * same name is checked against both types.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.currentOwner, 'Account', 'edit') " +
                  "&& (hasPermission(#input.newOwner, 'Account', 'edit') || hasPermission(#input.newOwner, 'Organization', 'edit'))")
    public IPayload transferOwnership(TransferOwnershipInput input) {
        // Starts as the error payload, so any path that yields neither a Success nor a Failure
        // result falls through to it.
        IPayload payload = new ErrorPayload(input.id(), "The current owner or the new owner could not be found");
        var optionalCurrentOwner = this.accountSearchService.findByUsername(input.currentOwner());
        var optionalNewOwnerAccount = this.accountSearchService.findByUsername(input.newOwner());
        // Both new-owner lookups always run. If one name matches both an account and an
        // organization, the account branch below wins, so such a name never reaches
        // transferOwnershipOrganization.
        var optionalNewOwnerOrganization = this.organizationSearchService.findByName(input.newOwner());
        // When the current owner is unknown the method returns an error payload.
        if (optionalCurrentOwner.isPresent()) {
            var currentOwner = optionalCurrentOwner.get();
            IResult<Void> result = null;
            if (optionalNewOwnerAccount.isPresent()) {
                var newOwner = optionalNewOwnerAccount.get();
                // The current owner goes in as an aggregate reference built from its id, while the
                // new owner goes in as the loaded entity.
                result = this.projectTeamOwnershipTransferService.transferOwnershipAccount(input, AggregateReference.to(currentOwner.getId()), newOwner);
            } else if (optionalNewOwnerOrganization.isPresent()) {
                var newOwner = optionalNewOwnerOrganization.get();
                result = this.projectTeamOwnershipTransferService.transferOwnershipOrganization(input, AggregateReference.to(currentOwner.getId()), newOwner);
            }

            // If neither lookup found the new owner, result stays null, matches neither branch,
            // and the payload returned is an error payload.
            if (result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success) {
                payload = new SuccessPayload(input.id());
            }
        }
        return payload;
    }
}
