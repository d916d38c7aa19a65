/*
 * Creates and persists one OrganizationProjectOwnership that records an organization as the owner
 * of a project. The project is referenced by its String id and the organization by its UUID, both
 * wrapped as aggregate references. The ownership is built with the caller's cause and saved, and
 * the same instance is returned in a Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipCreationService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service to create {@link OrganizationProjectOwnership} entities.
 *
 */
@Service
public class OrganizationProjectOwnershipCreationService implements IOrganizationProjectOwnershipCreationService {

  private final IOrganizationProjectOwnershipRepository organizationProjectOwnershipRepository;

  public OrganizationProjectOwnershipCreationService(IOrganizationProjectOwnershipRepository organizationProjectOwnershipRepository) {
    this.organizationProjectOwnershipRepository = Objects.requireNonNull(organizationProjectOwnershipRepository);
  }

  @Override
  public IResult<OrganizationProjectOwnership> createOrganizationProjectOwnership(ICause cause, String projectId, UUID organizationId) {
    // projectId becomes the project reference and organizationId the owner reference; their
    // different types, String and UUID, keep the two from being swapped at a call site.
    OrganizationProjectOwnership organizationProjectOwnership = OrganizationProjectOwnership.newOrganizationProjectOwnership()
                                                                                            .project(AggregateReference.to(projectId))
                                                                                            .owner(AggregateReference.to(organizationId))
                                                                                            .build(cause);
    // Success is returned whenever save completes, and a failing save surfaces as an exception.
    // Nothing here checks that the project or organization exist, or that the pair is already
    // recorded.
    this.organizationProjectOwnershipRepository.save(organizationProjectOwnership);
    return new Success<>(organizationProjectOwnership);
  }
}
