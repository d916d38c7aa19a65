/*
 * Creates a ProjectOwnership linking a project id to an owner account id, builds it with the cause
 * and saves it through the repository.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipCreationService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Records that an account owns a project.
 */
@Service
public class ProjectOwnershipCreationService implements IProjectOwnershipCreationService {

    private final IProjectOwnershipRepository projectOwnershipRepository;

    public ProjectOwnershipCreationService(IProjectOwnershipRepository projectOwnershipRepository) {
        this.projectOwnershipRepository = Objects.requireNonNull(projectOwnershipRepository);
    }

    @Override
    public IResult<ProjectOwnership> createProjectOwnership(ICause cause, String projectId, UUID ownerId) {
        // Both ids are wrapped as aggregate references, so neither the project nor the account is
        // loaded or looked up here.
        ProjectOwnership projectOwnership = ProjectOwnership.newProjectOwnership()
                .project(AggregateReference.to(projectId))
                .owner(AggregateReference.to(ownerId))
                .build(cause);
        this.projectOwnershipRepository.save(projectOwnership);
        // Always a Success once save returns; a failing save propagates as an exception instead of
        // a Failure.
        return new Success<>(projectOwnership);
    }
}
