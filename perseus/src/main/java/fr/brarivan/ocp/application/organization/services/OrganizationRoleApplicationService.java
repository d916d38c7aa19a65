/*
 * Lists the available organization roles and changes a member's role within an organization. The
 * role list is the fixed pair admin and member, built on each call. A role change requires the
 * edit_member_role permission on the organization name and looks up the account by username. It
 * then hands the update to the organization update service and maps the result to an error or
 * success payload.
 */
package fr.brarivan.ocp.application.organization.services;

import fr.brarivan.ocp.application.organization.dto.EditOrganizationRoleInput;
import fr.brarivan.ocp.application.organization.dto.OrganizationRoleDTO;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationRoleApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationUpdateService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrganizationRoleApplicationService implements IOrganizationRoleApplicationService {

    private final IAccountSearchService accountSearchService;
    private final IOrganizationUpdateService organizationUpdateService;
    private final IMessageService messageService;

    public OrganizationRoleApplicationService(IAccountSearchService accountSearchService, IOrganizationUpdateService organizationUpdateService, IMessageService messageService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationUpdateService = Objects.requireNonNull(organizationUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public List<OrganizationRoleDTO> findAll() {
        // List.of yields an immutable list, so callers cannot add roles to it.
        return List.of(new OrganizationRoleDTO("admin"), new OrganizationRoleDTO("member"));
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.organizationName, 'Organization', 'edit_member_role')")
    public IPayload editOrganizationRole(EditOrganizationRoleInput input) {
        // Defaults to not-found, which is what the caller gets when the username matches no
        // account; it is also kept when the result is neither a Failure nor a Success.
        IPayload payload = new ErrorPayload(input.id(), this.messageService.notFound());

        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.username());

        if(optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            // The new role name is forwarded as given; this method does not compare it with the
            // names returned by findAll.
            IResult<Void> result = this.organizationUpdateService.editOrganizationRole(input, input.organizationName(), account.getId(), input.newRole());

            if(result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success) {
                payload = new SuccessPayload(input.id());
            }
        }

        return payload;
    }

}
