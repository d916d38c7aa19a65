/*
 * Turns organization mutations into payloads for the client: each public method is checked by
 * Spring Security before it runs, works inside one transaction, calls the domain services and
 * converts their IResult into either a success payload or an ErrorPayload carrying the input id.
 * Creation first validates the name through the owner-name service. Invitation resolves every
 * username to an account id before touching the organization. Deletion removes the organization's
 * project ownerships before the organization itself. The shared toPayload helper turns a Void
 * result into a plain SuccessPayload unless it is a Failure.
 */
package fr.brarivan.ocp.application.organization.services;

import fr.brarivan.ocp.application.organization.dto.CreateOrganizationInput;
import fr.brarivan.ocp.application.organization.dto.CreateOrganizationSuccessPayload;
import fr.brarivan.ocp.application.organization.dto.DeleteOrganizationInput;
import fr.brarivan.ocp.application.organization.dto.InviteOrganizationMembersInput;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationApplicationService;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;
import fr.brarivan.ocp.domain.services.api.IOwnerNameService;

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
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates organizations (the creator becomes their administrator), invites accounts in them and deletes them with
 * their projects' ownerships.
 */
@Service
public class OrganizationApplicationService implements IOrganizationApplicationService {

    private final IOwnerNameService ownerNameService;

    private final IOrganizationCreationService organizationCreationService;

    private final IOrganizationUpdateService organizationUpdateService;

    private final IOrganizationDeletionService organizationDeletionService;

    private final IOrganizationProjectOwnershipDeletionService organizationProjectOwnershipDeletionService;

    private final IAccountSearchService accountSearchService;

    private final IOrganizationMapper organizationMapper;

    private final IOCPMessageService messageService;

    public OrganizationApplicationService(IOwnerNameService ownerNameService, IOrganizationCreationService organizationCreationService, IOrganizationUpdateService organizationUpdateService,
            IOrganizationDeletionService organizationDeletionService, IOrganizationProjectOwnershipDeletionService organizationProjectOwnershipDeletionService,
            IAccountSearchService accountSearchService, IOrganizationMapper organizationMapper, IOCPMessageService messageService) {
        this.ownerNameService = Objects.requireNonNull(ownerNameService);
        this.organizationCreationService = Objects.requireNonNull(organizationCreationService);
        this.organizationUpdateService = Objects.requireNonNull(organizationUpdateService);
        this.organizationDeletionService = Objects.requireNonNull(organizationDeletionService);
        this.organizationProjectOwnershipDeletionService = Objects.requireNonNull(organizationProjectOwnershipDeletionService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationMapper = Objects.requireNonNull(organizationMapper);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * The create permission is checked with a null target because the organization does not exist
     * yet. The name is validated before anything is written; a Failure from that check ends the
     * method with its message, and only an accepted name reaches the creation service.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(null, 'Organization', 'create')")
    public IPayload createOrganization(CreateOrganizationInput input) {
        IPayload payload;
        IResult<String> checkOwnerNameResult = this.ownerNameService.checkOwnerName(input.name());
        if (checkOwnerNameResult instanceof Failure<String> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else {
            IResult<Organization> result = this.organizationCreationService.createOrganization(input, input.name());
            if (result instanceof Success<Organization> success) {
                payload = new CreateOrganizationSuccessPayload(input.id(), this.organizationMapper.toDTO(success.data()));
            } else {
                // A result that is neither Success nor Failure still yields an error, carrying the
                // generic unexpected-error message instead of a domain message.
                payload = new ErrorPayload(input.id(), result instanceof Failure<Organization> failure ? failure.message() : this.messageService.unexpectedError());
            }
        }
        return payload;
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.organizationName, 'Organization', 'invite_members')")
    public IPayload inviteMembers(InviteOrganizationMembersInput input) {
        // Every username is looked up, in input order, before any decision is made; the list keeps
        // one Optional per username, so a duplicated username is looked up and kept twice.
        List<Optional<Account>> accounts = input.usernames().stream().map(this.accountSearchService::findByUsername).toList();
        IPayload payload;
        // One unknown username aborts the whole invitation: for usernames [alice, bob] with bob
        // unknown, the payload is accountNotFound and nobody is invited. An empty username list
        // holds no empty Optional and goes on to the update service with no ids.
        if (accounts.stream().anyMatch(Optional::isEmpty)) {
            payload = new ErrorPayload(input.id(), this.messageService.accountNotFound());
        } else {
            // Every Optional is present at this point, so flatMap only unwraps them into account
            // ids in the same order as the usernames.
            List<UUID> accountIds = accounts.stream().flatMap(Optional::stream).map(Account::getId).toList();
            payload = this.toPayload(input.id(), this.organizationUpdateService.inviteMembers(input, input.organizationName(), accountIds));
        }
        return payload;
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#input.organizationName, 'Organization', 'delete')")
    public IPayload deleteOrganization(DeleteOrganizationInput input) {
        // Project ownerships are removed before the organization, in the same transaction; the
        // returned payload reflects only the result of the organization deletion.
        this.organizationProjectOwnershipDeletionService.deleteAllOrganizationProjectOwnership(input, input.organizationName());
        return this.toPayload(input.id(), this.organizationDeletionService.deleteOrganization(input, input.organizationName()));
    }

    /**
     * Any result other than a Failure, Success included, is reported as a plain SuccessPayload
     * with the given id.
     */
    private IPayload toPayload(UUID id, IResult<Void> result) {
        IPayload payload = new SuccessPayload(id);
        if (result instanceof Failure<Void> failure) {
            payload = new ErrorPayload(id, failure.message());
        }
        return payload;
    }
}
