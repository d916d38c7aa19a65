/*
 * Records who owns a newly created project after the creating transaction commits. The event's
 * cause picks the owner: an explicit owner name from a create or upload input, or the current
 * account for duplicated projects and forked studios. An explicit name is looked up first as an
 * organization name and then as an account username, and the matching creation service is called.
 * Lookup misses and creation failures are only logged as warnings, and because the project was
 * already committed, they leave it in place without an owner.
 */
package fr.brarivan.ocp.application.projectownership.listeners;

import fr.brarivan.ocp.application.projects.dto.CreateOwnedProjectInput;
import fr.brarivan.ocp.application.projects.dto.UploadOwnedProjectInput;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipCreationService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.application.project.dto.DuplicateProjectInput;
import org.eclipse.sirius.web.application.project.services.InitializeProjectInput;
import org.eclipse.sirius.web.domain.boundedcontexts.project.events.ProjectCreatedEvent;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.view.fork.dto.CreateForkedStudioInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class ProjectOwnershipRecorder {

    private final IAccountSearchService accountSearchService;

    private final IProjectOwnershipCreationService projectOwnershipCreationService;

    private final IOrganizationSearchService organizationSearchService;

    private final IOrganizationProjectOwnershipCreationService organizationProjectOwnershipCreationService;

    private final Logger logger = LoggerFactory.getLogger(ProjectOwnershipRecorder.class);

    public ProjectOwnershipRecorder(IAccountSearchService accountSearchService,
                                    IProjectOwnershipCreationService projectOwnershipCreationService, IOrganizationSearchService organizationSearchService, IOrganizationProjectOwnershipCreationService organizationProjectOwnershipCreationService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.projectOwnershipCreationService = Objects.requireNonNull(projectOwnershipCreationService);

        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.organizationProjectOwnershipCreationService = Objects.requireNonNull(organizationProjectOwnershipCreationService);
    }

    /**
     * Runs after the creating transaction commits, in a transaction of its own, because the
     * original one is no longer active and cannot be joined.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @TransactionalEventListener
    public void onProjectCreated(ProjectCreatedEvent projectCreatedEvent) {
        // A directly created project carries its owner name on the input itself.
        if (projectCreatedEvent.causedBy() instanceof CreateOwnedProjectInput createOwnedProjectInput) {
            this.createProjectOwnership(projectCreatedEvent, projectCreatedEvent.project().getId(), createOwnedProjectInput.ownerId());
        } else if (projectCreatedEvent.causedBy() instanceof InitializeProjectInput initializeProjectInput) {
            // Uploaded and duplicated projects arrive wrapped in an initialization input, so the
            // real trigger sits one level deeper, in that input's own cause.
            var causedBy = initializeProjectInput.causedBy();
            if (causedBy instanceof UploadOwnedProjectInput uploadOwnedProjectInput) {
                this.createProjectOwnership(projectCreatedEvent, projectCreatedEvent.project().getId(), uploadOwnedProjectInput.ownerId());
            } else if (causedBy instanceof DuplicateProjectInput) {
                // A duplicate names no owner, so the account making the request becomes the owner.
                this.createCurrentAccountProjectOwnership(projectCreatedEvent);
            } else {
                // Any other initialization trigger gets no ownership, only a warning that names
                // its class.
                this.logger.warn("Unknown event type: {}", causedBy.getClass());
            }
        } else if (projectCreatedEvent.causedBy() instanceof CreateForkedStudioInput) {
            // Forked studios also take the current account as owner, while causes matching none of
            // these branches are ignored without any log.
            this.createCurrentAccountProjectOwnership(projectCreatedEvent);
        }
    }

    /**
     * Looks the current account up again by id so that the ownership is attached to a stored
     * Account. If no stored account matches, only a warning is logged.
     */
    private void createCurrentAccountProjectOwnership(ProjectCreatedEvent projectCreatedEvent) {
        var ownerId = (UUID) AccountIdProvider.getCurrentAccount().getId();
        Optional<Account> optionalAccount = this.accountSearchService.findById(ownerId);
        if (optionalAccount.isPresent()) {
            this.createAccountProjectOwnership(projectCreatedEvent, optionalAccount.get(), projectCreatedEvent.project().getId());
        } else {
            this.logger.warn("Account with id {} not found", ownerId);
        }
    }

    /**
     * The owner string is a name, not an id, and it is tried as an organization name first, so the
     * organization wins when a user shares its name. For example, ownerId "acme" with an
     * organization named acme yields an organization ownership even if a user acme also exists.
     */
    private void createProjectOwnership(ProjectCreatedEvent event, String projectId, String ownerId) {
        Optional<Organization> optionalOrganization = this.organizationSearchService.findByName(ownerId);
        if (optionalOrganization.isPresent()) {
            var organization = optionalOrganization.get();

            this.createOrganizationProjectOwnership(event, organization, event.project().getId());

        } else {
            Optional<Account> optionalAccount = this.accountSearchService.findByUsername(ownerId);
            if (optionalAccount.isPresent()) {
                this.createAccountProjectOwnership(event, optionalAccount.get(), projectId);
            } else {
                this.logger.warn("Account or organization with id {} not found", ownerId);
            }
        }
    }

    /**
     * Creation is delegated with the event as the cause. A Failure result is logged with its
     * message and otherwise dropped, so no exception reaches the listener from this path.
     */
    private void createOrganizationProjectOwnership(ICause cause, Organization organization, String projectId) {
        IResult<OrganizationProjectOwnership> result = this.organizationProjectOwnershipCreationService.createOrganizationProjectOwnership(cause, projectId, organization.getId());
        if (result instanceof Failure<OrganizationProjectOwnership> failure) {
            this.logger.warn(failure.message());
        }
    }

    /**
     * Follows the same pattern for a single account, with the account's id as the owner.
     */
    private void createAccountProjectOwnership(ICause cause, Account account, String projectId) {
        IResult<ProjectOwnership> result = this.projectOwnershipCreationService.createProjectOwnership(cause, projectId, account.getId());
        if (result instanceof Failure<ProjectOwnership> failure) {
            this.logger.warn(failure.message());
        }
    }
}
