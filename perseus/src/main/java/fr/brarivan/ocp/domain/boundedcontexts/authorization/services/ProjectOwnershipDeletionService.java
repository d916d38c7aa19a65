/*
 * Removes every ownership record of one project. It loads them by the project's id, calls dispose
 * with the cause on each, and then deletes them all in one call.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipDeletionService;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class ProjectOwnershipDeletionService implements IProjectOwnershipDeletionService {

  private final IProjectOwnershipRepository projectOwnershipRepository;

  public ProjectOwnershipDeletionService(IProjectOwnershipRepository projectOwnershipRepository) {
    this.projectOwnershipRepository = Objects.requireNonNull(projectOwnershipRepository);
  }

  @Override
  public IResult<Void> deleteProjectOwnershipByProjectId(ICause cause, AggregateReference<Project, String> project) {
    List<ProjectOwnership> allProjectOwnerships = this.projectOwnershipRepository.findAllByProjectId(project.getId());
    // Each ownership is disposed with the cause before the batch delete, so dispose sees the
    // entity while it still exists.
    allProjectOwnerships.forEach(projectOwnership -> projectOwnership.dispose(cause));
    this.projectOwnershipRepository.deleteAll(allProjectOwnerships);
    // Returns Success even when the project had no ownerships, because an empty list passes
    // harmlessly through forEach and deleteAll.
    return new Success<>(null);
  }

}
