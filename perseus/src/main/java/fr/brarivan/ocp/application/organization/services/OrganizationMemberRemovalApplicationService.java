/*
 * Removes a user from an organization and then from every team the organization owns, all inside
 * one transaction. The caller must hold the remove_member permission on the organization name. The
 * account and the organization are both looked up first, and if either is missing, a not-found
 * error payload is returned and nothing changes. The organization-level removal decides the
 * outcome: its failure message becomes the error payload, and team memberships are removed and
 * success reported only when it succeeds.
 */
package fr.brarivan.ocp.application.organization.services;

import fr.brarivan.ocp.application.organization.dto.RemoveOrganizationMemberInput;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMemberRemovalApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;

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
public class OrganizationMemberRemovalApplicationService implements IOrganizationMemberRemovalApplicationService {


    private final IOrganizationSearchService organizationSearchService;

    private final IOrganizationUpdateService organizationUpdateService;

    private final IAccountSearchService accountSearchService;

    /**
     * Finds the teams an organization owns, so the removal can cascade from the organization to
     * those teams.
     */
    private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

    private final ITeamUpdateService teamUpdateService;

    private final IMessageService messageService;

    public OrganizationMemberRemovalApplicationService(IOrganizationSearchService organizationSearchService, IOrganizationUpdateService organizationUpdateService, IAccountSearchService accountSearchService, IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService, ITeamUpdateService teamUpdateService, IMessageService messageService) {
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.organizationUpdateService = Objects.requireNonNull(organizationUpdateService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
        this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * The permission is evaluated against the organization name taken from the input, before the
     * method body runs.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.organizationName, 'Organization', 'remove_member')")
    public IPayload removeMember(RemoveOrganizationMemberInput input) {
        // Stays null if the update result is neither a Failure nor a Success, and in that case the
        // method returns null.
        IPayload payload = null;

        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(input.username());
        Optional<Organization> optionalOrganization = this.organizationSearchService.findByName(input.organizationName());

        // A missing account and a missing organization produce the same not-found message.
        if(optionalAccount.isPresent() && optionalOrganization.isPresent()) {
            Account account = optionalAccount.get();
            Organization organization = optionalOrganization.get();

            // The input is recorded as the cause of the change; the organization is addressed by
            // its name and the member by account id.
            IResult<Void> result = this.organizationUpdateService.removeMember(input, input.organizationName(), account.getId());
            if(result instanceof Failure<Void> failure) {
                payload = new ErrorPayload(input.id(), failure.message());
            } else if (result instanceof Success) {
                // The removed member also leaves every team owned by the organization
                List<OrganizationTeamOwnership> teamOwnerships = this.organizationTeamOwnershipSearchService.findAllByOrganizationName(organization.getName());
                // Whatever each team removal returns is discarded, so the payload depends only on
                // the organization-level result. If the organization owns no teams, the loop does
                // nothing. An unchecked exception thrown here would roll back the organization
                // removal too, because both share this method's transaction.
                teamOwnerships.forEach(organizationTeamOwnership -> this.teamUpdateService.removeMember(input, organizationTeamOwnership.getTeam().getId(), account.getId()));

                payload = new SuccessPayload(input.id());
            }
        } else {
            payload = new ErrorPayload(input.id(), this.messageService.notFound());
        }

        return payload;
    }
}
