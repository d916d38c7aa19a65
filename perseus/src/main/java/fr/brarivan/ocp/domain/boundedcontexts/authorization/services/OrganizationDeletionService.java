/*
 * Looks up an organization by name. If one exists, it disposes it with the given cause, removes it
 * through the repository and reports success; otherwise it reports a not-found failure and changes
 * nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationDeletionService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Deletes an organization, found by its name, with its memberships.
 */
@Service
public class OrganizationDeletionService implements IOrganizationDeletionService {

    private final IOrganizationRepository organizationRepository;

    private final IOCPMessageService messageService;

    public OrganizationDeletionService(IOrganizationRepository organizationRepository, IOCPMessageService messageService) {
        this.organizationRepository = Objects.requireNonNull(organizationRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> deleteOrganization(ICause cause, String organizationName) {
        // Starts as the not-found failure, so an unknown name falls through to it unchanged.
        IResult<Void> result = new Failure<>(this.messageService.notFound());
        var optionalOrganization = this.organizationRepository.findByName(organizationName);
        if (optionalOrganization.isPresent()) {
            var organization = optionalOrganization.get();
            // dispose receives the cause before the delete, while the organization is still the
            // loaded aggregate that is then passed to the repository.
            organization.dispose(cause);
            this.organizationRepository.delete(organization);
            // Success carries no value; callers only learn that the deletion happened.
            result = new Success<>(null);
        }
        return result;
    }
}
