/*
 * Creates and persists one AccountTeamOwnership that links a team to its owning account. Both are
 * given as raw UUIDs and wrapped as aggregate references. The ownership is built with the supplied
 * cause, saved through the repository, and the same instance is returned wrapped in a Success.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipCreationService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service to create {@link AccountTeamOwnership} entities.
 *
 */
@Service
public class AccountTeamOwnershipCreationService implements IAccountTeamOwnershipCreationService {

  private final IAccountTeamOwnershipRepository accountTeamOwnershipRepository;

  public AccountTeamOwnershipCreationService(IAccountTeamOwnershipRepository accountTeamOwnershipRepository) {
    this.accountTeamOwnershipRepository = Objects.requireNonNull(accountTeamOwnershipRepository);
  }

  @Override
  public IResult<AccountTeamOwnership> createAccountTeamOwnership(ICause cause, UUID teamId, UUID ownerId) {
    // Nothing here first looks up the team, the owner or an existing pair for the same team and
    // owner.
    AccountTeamOwnership accountTeamOwnership = AccountTeamOwnership.newAccountTeamOwnership()
                                                                    .team(AggregateReference.to(teamId))
                                                                    .owner(AggregateReference.to(ownerId))
                                                                    .build(cause);
    // save runs before the Success is built, so a failing save propagates as an exception rather
    // than as a Failure result.
    this.accountTeamOwnershipRepository.save(accountTeamOwnership);
    return new Success<>(accountTeamOwnership);
  }
}
