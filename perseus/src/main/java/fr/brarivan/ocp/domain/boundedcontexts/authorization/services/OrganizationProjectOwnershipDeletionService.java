/*
 * Removes organization-project ownership records, either all those of one project or all those
 * owned by an organization looked up by name. Both paths load the matching records, call dispose
 * with the caller's cause on each, and then delete them in one deleteAll call, so disposal comes
 * before deletion. Only the name-based path can fail, with a not-found Failure when no
 * organization has that name.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipDeletionService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service to delete {@link OrganizationProjectOwnership} entities.
 *
 */
@Service
public class OrganizationProjectOwnershipDeletionService implements IOrganizationProjectOwnershipDeletionService {

  private final IOrganizationRepository organizationRepository;

  private final IOrganizationProjectOwnershipRepository organizationProjectOwnershipRepository;

  private final IOCPMessageService messageService;

  public OrganizationProjectOwnershipDeletionService(IOrganizationRepository organizationRepository, IOrganizationProjectOwnershipRepository organizationProjectOwnershipRepository,
      IOCPMessageService messageService) {
    this.organizationRepository = Objects.requireNonNull(organizationRepository);
    this.organizationProjectOwnershipRepository = Objects.requireNonNull(organizationProjectOwnershipRepository);
    this.messageService = Objects.requireNonNull(messageService);
  }

  @Override
  public IResult<Void> deleteOrganizationProjectOwnershipByProjectId(ICause cause, String projectId) {
    // Every ownership of the project is removed, whichever organizations hold them.
    List<OrganizationProjectOwnership> allOrganizationProjectOwnerships = this.organizationProjectOwnershipRepository.findAllByProjectId(projectId);
    allOrganizationProjectOwnerships.forEach(organizationProjectOwnership -> organizationProjectOwnership.dispose(cause));
    this.organizationProjectOwnershipRepository.deleteAll(allOrganizationProjectOwnerships);
    // Success is returned even when the project had no ownerships; in that case an empty list is
    // passed to deleteAll.
    return new Success<>(null);

  }

  @Override
  public IResult<Void> deleteAllOrganizationProjectOwnership(ICause cause, String organizationName) {
    // This null is always replaced in one of the two branches below.
    IResult<Void> result = null;
    // The organization is resolved by name because the ownerships are looked up by its id just
    // below.
    Optional<Organization> optionalOrganization = this.organizationRepository.findByName(organizationName);
    if (optionalOrganization.isPresent()) {
      Organization organization = optionalOrganization.get();
      List<OrganizationProjectOwnership> organizationProjectOwnerships = this.organizationProjectOwnershipRepository.findAllByOwnerId(organization.getId());
      organizationProjectOwnerships.forEach(organizationProjectOwnership -> {
        // Each ownership is disposed before being deleted
        organizationProjectOwnership.dispose(cause);
      });
      this.organizationProjectOwnershipRepository.deleteAll(organizationProjectOwnerships);
      // An organization with no ownerships still gives Success.
      result = new Success<>(null);
    } else {
      // An unknown name leaves every record untouched and returns the message service's not-found
      // failure.
      result = new Failure(this.messageService.notFound());
    }
    return result;
  }
}
