/*
 * Creates an Organization from a name. It trims surrounding whitespace first, builds the
 * organization with the given cause, saves it and returns it in a Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationCreationService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service to create {@link Organization}s.
 *
 */
@Service
public class OrganizationCreationService implements IOrganizationCreationService {

  private final IOrganizationRepository organizationRepository;

  public OrganizationCreationService(IOrganizationRepository organizationRepository) {
    this.organizationRepository = Objects.requireNonNull(organizationRepository);
  }

  @Override
  public IResult<Organization> createOrganization(ICause cause, String name) {
    // For example, "  Team A  " becomes "Team A"; a null name throws NullPointerException from
    // trim before anything is saved.
    String sanitizedUsername = this.sanitize(name);

    Organization organization = Organization.newOrganization().name(sanitizedUsername).build(cause);

    // Success is returned whenever save completes; nothing here looks for an existing organization
    // with the same name.
    this.organizationRepository.save(organization);

    return new Success<>(organization);
  }

  private String sanitize(String name) {
    return name.trim();
  }
}
