/*
 * Looks up team ownerships, either in full or as keyset-paginated windows. The paged overload
 * serves only the current account's own teams. It reads the team id from the cursor's "id" key and
 * checks that this account owns that team. It then scrolls forward or backward from it, fetching
 * one extra item to detect a further page and probing one item on the opposite side to detect a
 * page behind. Without a cursor id it returns the first page, cut from the full list.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IAccountTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service to search for {@link AccountTeamOwnership} entities.
 *
 */
@Service
public class AccountTeamOwnershipSearchService implements IAccountTeamOwnershipSearchService {

  private final IAccountTeamOwnershipRepository accountTeamOwnershipRepository;

  public AccountTeamOwnershipSearchService(IAccountTeamOwnershipRepository accountTeamOwnershipRepository) {
    this.accountTeamOwnershipRepository = Objects.requireNonNull(accountTeamOwnershipRepository);
  }

  @Override
  public List<AccountTeamOwnership> findAllByOwnerId(UUID ownerId) {
    return this.accountTeamOwnershipRepository.findAllByOwnerId(ownerId);
  }

  @Override
  public Window<AccountTeamOwnership> findAllByOwnerId(UUID ownerId, KeysetScrollPosition position, int limit) {
    UUID currentAccountId = AccountIdProvider.getCurrentAccount().getId();

    // This empty window with no neighbours is returned for a non-positive limit, for an owner
    // other than the current account, for a cursor team the owner does not own, or for a position
    // that scrolls neither way. Every Window here maps each index back to the incoming position.
    Window<AccountTeamOwnership> window = new Window<>(List.of(), index -> position, false, false);
    if (limit > 0 && currentAccountId.equals(ownerId)) {
      Object cursorTeamKey = position.getKeys().get("id");
      if (cursorTeamKey instanceof String cursorTeamId) {
        // UUID.fromString throws IllegalArgumentException for a cursor id that is not a UUID.
        UUID teamId = UUID.fromString(cursorTeamId);
        if (this.accountTeamOwnershipRepository.existsByTeamIdAndOwnerId(teamId, ownerId)) {
          if (position.scrollsForward()) {
            window = this.findAllForward(ownerId, position, teamId, limit);
          } else if (position.scrollsBackward()) {
            window = this.findAllBackward(ownerId, position, teamId, limit);
          }
        }
      } else {
        // first page
        var accountTeamOwnerships = this.accountTeamOwnershipRepository.findAllByOwnerId(ownerId);
        // First page, e.g. 5 ownerships and limit 2: the first 2 are returned, hasNext is true,
        // and there is never a previous page.
        boolean hasNext = accountTeamOwnerships.size() > limit;
        boolean hasPrevious = false;
        window = new Window<>(accountTeamOwnerships.subList(0, Math.min(accountTeamOwnerships.size(), limit)), index -> position, hasNext, hasPrevious);
      }
    }
    return window;
  }

  private Window<AccountTeamOwnership> findAllForward(UUID ownerId, KeysetScrollPosition position, UUID cursorId, int limit) {
    // Fetching limit + 1 rows lets the extra row signal hasNext; for example, limit 2 and 3 rows
    // gives hasNext true and keeps the first 2.
    var accountTeamOwnerships = this.accountTeamOwnershipRepository.findAllByOwnerIdAfterCursor(ownerId, cursorId, limit + 1);
    boolean hasNext = accountTeamOwnerships.size() > limit;
    boolean hasPrevious = false;
    if (!accountTeamOwnerships.isEmpty()) {
      UUID firstTeamId = accountTeamOwnerships.get(0).getTeam().getId();
      // hasPrevious is decided by asking for a single row before the first fetched team.
      hasPrevious = !this.accountTeamOwnershipRepository.findAllByOwnerIdBeforeCursor(ownerId, firstTeamId, 1).isEmpty();
    }
    return new Window<>(accountTeamOwnerships.subList(0, Math.min(accountTeamOwnerships.size(), limit)), index -> position, hasNext, hasPrevious);
  }

  private Window<AccountTeamOwnership> findAllBackward(UUID ownerId, KeysetScrollPosition position, UUID cursorId, int limit) {
    var accountTeamOwnerships = this.accountTeamOwnershipRepository.findAllByOwnerIdBeforeCursor(ownerId, cursorId, limit + 1);
    boolean hasPrevious = accountTeamOwnerships.size() > limit;
    boolean hasNext = false;
    if (!accountTeamOwnerships.isEmpty()) {
      UUID lastTeamId = accountTeamOwnerships.get(accountTeamOwnerships.size() - 1).getTeam().getId();
      hasNext = !this.accountTeamOwnershipRepository.findAllByOwnerIdAfterCursor(ownerId, lastTeamId, 1).isEmpty();
    }
    if (hasPrevious) {
      // With hasPrevious, the window keeps indices size - limit up to limit + 1; for limit 2 and 3
      // fetched rows that is indices 1 and 2, dropping the first row.
      return new Window<>(accountTeamOwnerships.subList(accountTeamOwnerships.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
    }
    return new Window<>(accountTeamOwnerships, index -> position, hasNext, hasPrevious);
  }

  @Override
  public boolean existsByTeamIdAndOwnerId(UUID teamId, UUID ownerId) {
    return this.accountTeamOwnershipRepository.existsByTeamIdAndOwnerId(teamId, ownerId);
  }

  @Override
  public Optional<AccountTeamOwnership> findByTeamId(UUID teamId) {
    return this.accountTeamOwnershipRepository.findByTeamId(teamId);
  }
}
