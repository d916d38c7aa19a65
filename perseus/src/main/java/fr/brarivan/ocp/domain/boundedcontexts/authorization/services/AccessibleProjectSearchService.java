/*
 * Answers project visibility questions for the account returned by
 * AccountIdProvider.getCurrentAccount(). Both methods pass that account's id to the ownership
 * repository for the existence check and for the listing. Each call reads the current account
 * afresh, so results depend on whichever account is current in the calling context.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccessibleProjectSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Service responsible to search {@link Project}s that are visible to the current
 * {@link fr.brarivan.ocp.domain.boundedcontexts.account.Account}.
 *
 */
@Service
public class AccessibleProjectSearchService implements IAccessibleProjectSearchService {

  private final IProjectOwnershipRepository projectOwnershipRepository;

  public AccessibleProjectSearchService(IProjectOwnershipRepository projectOwnershipRepository) {
    this.projectOwnershipRepository = Objects.requireNonNull(projectOwnershipRepository);
  }

  @Override
  public boolean existsById(String projectId) {
    // The project id is checked only against projects visible to this account, so a project that
    // exists but is not visible yields false.
    UUID accountId = AccountIdProvider.getCurrentAccount().getId();
    return this.projectOwnershipRepository.existsVisibleProjectByCurrentAccountId(accountId, projectId);
  }

  @Override
  public List<AggregateReference<Project, String>> findAll() {
    UUID accountId = AccountIdProvider.getCurrentAccount().getId();
    // Each project id from the repository is wrapped in an AggregateReference; an account with no
    // visible projects gets an empty list.
    return this.projectOwnershipRepository.findAllVisibleProjects(accountId).stream().<AggregateReference<Project, String>>map(AggregateReference::to).toList();
  }
}
