/*
 * Records that an owner holds a team by building an OrganizationTeamOwnership from the two ids and
 * the cause, saving it, and returning the same instance wrapped in Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipCreationService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class OrganizationTeamOwnershipCreationService implements IOrganizationTeamOwnershipCreationService {

  private final IOrganizationTeamOwnershipRepository organizationTeamOwnershipRepository;


  public OrganizationTeamOwnershipCreationService(IOrganizationTeamOwnershipRepository organizationTeamOwnershipRepository) {
    this.organizationTeamOwnershipRepository = Objects.requireNonNull(organizationTeamOwnershipRepository);
  }

  @Override
  public IResult<OrganizationTeamOwnership> createOrganizationTeamOwnership(
      ICause cause,
      UUID teamId,
      UUID ownerId
  ) {
    // Only the ids are wrapped in AggregateReference, so nothing here checks that the team or
    // owner exists. The cause goes to build, which attaches it to the new ownership.
    OrganizationTeamOwnership organizationTeamOwnership = OrganizationTeamOwnership.newOrganizationTeamOwnership()
        .team(AggregateReference.to(teamId))
        .owner(AggregateReference.to(ownerId))
        .build(cause);
    this.organizationTeamOwnershipRepository.save(organizationTeamOwnership);
    // The result is always Success, because nothing here returns a Failure. An exception thrown by
    // save propagates to the caller instead.
    return new Success<>(organizationTeamOwnership);
  }
}
