/*
 * Changes the membership of an organization looked up by name, by inviting accounts, removing one,
 * or changing one's role. Each method starts from a notFound Failure and loads the organization.
 * It then mutates the organization through its own methods with the cause and saves it, and only
 * after that swaps in Success. Removal and role change share isIsLastOrganizationAdmin, so neither
 * path can leave the organization without a member whose role is "admin".
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationMembership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

@Service
public class OrganizationUpdateService implements IOrganizationUpdateService {

  private final IOrganizationRepository organizationRepository;
  private final IOCPMessageService messageService;

  public OrganizationUpdateService(IOrganizationRepository organizationRepository, IOCPMessageService messageService) {
    this.organizationRepository = Objects.requireNonNull(organizationRepository);
    this.messageService = Objects.requireNonNull(messageService);
  }

  @Override
  public IResult<Void> inviteMembers(ICause cause, String organizationName, List<UUID> accountIds) {
    // This result is kept when no organization has the name, and the organization is then neither
    // changed nor saved.
    IResult<Void> result = new Failure<>(this.messageService.notFound());

    Optional<Organization> optionalOrganization = this.organizationRepository.findByName(organizationName);
    if (optionalOrganization.isPresent()) {
      Organization organization = optionalOrganization.get();
      // The account ids go to the aggregate as given; nothing here filters duplicates or accounts
      // that are already members.
      organization.addMembers(cause, accountIds);
      this.organizationRepository.save(organization);

      result = new Success<>(null);
    }
    return result;
  }

  @Override
  public IResult<Void> removeMember(ICause cause, String organizationName, UUID accountId) {
    IResult<Void> result = new Failure<>(this.messageService.notFound());

    Optional<Organization> optionalOrganization = this.organizationRepository.findByName(organizationName);
    if (optionalOrganization.isPresent()) {
      Organization organization = optionalOrganization.get();

      // Picks the first membership whose member id equals accountId. If none matches, the result
      // stays notFound even though the organization exists.
      Optional<OrganizationMembership> optionalOrganizationMembership = organization.getMemberships().stream()
          .filter(membership -> membership.member().getId().equals(accountId))
          .findFirst();

      if (optionalOrganizationMembership.isPresent()) {
        OrganizationMembership organizationMembership = optionalOrganizationMembership.get();
        // Example: with admins A and B, removing A counts two admins, so removal proceeds. With A
        // as the only admin, removing A is refused. Removing a non-admin member always proceeds.
        boolean isLastAdmin = isIsLastOrganizationAdmin(organization, organizationMembership);

        if (isLastAdmin) {
          result = new Failure<>(this.messageService.cannotRemoveTheLastOrganizationAdmin());
        } else {
          organization.removeMember(cause, accountId);
          this.organizationRepository.save(organization);

          result = new Success<>(null);
        }
      }
    }
    return result;
  }

  private boolean isIsLastOrganizationAdmin(Organization organization, OrganizationMembership organizationMembership) {
    // Roles are compared as the exact string "admin". The count covers all memberships, including
    // the one being tested.
    boolean hasOnlyOneAdmin = organization.getMemberships().stream().filter(membership -> membership.role().equals("admin")).count() == 1L;

    return hasOnlyOneAdmin && organizationMembership.role().equals("admin");
  }

  @Override
  public IResult<Void> editOrganizationRole(ICause cause, String organizationName, UUID accountId, String newRole) {
    IResult<Void> result = new Failure<>(this.messageService.notFound());

    Optional<Organization> optionalOrganization = this.organizationRepository.findByName(organizationName);
    if (optionalOrganization.isPresent()) {
      Organization organization = optionalOrganization.get();

      Optional<OrganizationMembership> optionalOrganizationMembership = organization.getMemberships().stream()
          .filter(membership -> membership.member().getId().equals(accountId))
          .findFirst();

      if (optionalOrganizationMembership.isPresent()) {
        OrganizationMembership organizationMembership = optionalOrganizationMembership.get();
        boolean isLastAdmin = isIsLastOrganizationAdmin(organization, organizationMembership);

        // The change is refused for the sole admin whatever newRole is, so the last admin's role
        // cannot change even to "admin". A member who is not found keeps the notFound result.
        if (isLastAdmin) {
          result = new Failure<>(this.messageService.cannotChangeTheLastOrganizationAdminRole());
        } else {
          organization.updateOrganizationRole(cause, accountId, newRole);
          this.organizationRepository.save(organization);

          result = new Success<>(null);
        }
      }
    }
    return result;
  }
}
