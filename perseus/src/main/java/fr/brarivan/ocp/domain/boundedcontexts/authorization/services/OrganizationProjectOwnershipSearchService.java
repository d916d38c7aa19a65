/*
 * Lists the ids of projects that an organization owns and the current account can see, as
 * keyset-paginated windows of project id strings; the two list methods instead return ownership
 * records. The paged method reads the project id under the cursor's "id" key and checks that this
 * project is visible to the current account and owned by the organization. It then scrolls from
 * that project, fetching one extra id to detect a further page and probing one id on the other
 * side to detect a page behind. Without a cursor id it asks for the first page by passing a null
 * cursor.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationProjectOwnershipSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service to search for {@link OrganizationProjectOwnership} entities.
 *
 */
@Service
public class OrganizationProjectOwnershipSearchService implements IOrganizationProjectOwnershipSearchService {

  private final IOrganizationProjectOwnershipRepository organizationProjectOwnershipRepository;

  public OrganizationProjectOwnershipSearchService(IOrganizationProjectOwnershipRepository organizationProjectOwnershipRepository) {
    this.organizationProjectOwnershipRepository = Objects.requireNonNull(organizationProjectOwnershipRepository);
  }

  @Override
  public Window<String> findAllByOrganizationId(UUID organizationId, KeysetScrollPosition position, int limit) {
    UUID currentAccountId = AccountIdProvider.getCurrentAccount().getId();

    // This empty default window is returned for a non-positive limit, for a cursor project that
    // fails the visibility and ownership check, or for a position scrolling neither way. Each
    // index maps back to the incoming position.
    Window<String> window = new Window<>(List.of(), index -> position, false, false);
    if (limit > 0) {
      Object cursorProjectKey = position.getKeys().get("id");
      if (cursorProjectKey instanceof String cursorProjectId) {
        if (this.organizationProjectOwnershipRepository.existsProjectVisibleByCurrentAccountAndOwnedByOwnerId(currentAccountId, organizationId, cursorProjectId)) {
          if (position.scrollsForward()) {
            window = this.findAllForward(currentAccountId, organizationId, position, cursorProjectId, limit);
          } else if (position.scrollsBackward()) {
            window = this.findAllBackward(currentAccountId, organizationId, position, cursorProjectId, limit);
          }
        }
      } else {
        // first page
        var projectIds = this.organizationProjectOwnershipRepository
          .findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(currentAccountId, organizationId, null, limit + 1);
        // First page, e.g. limit 2 and 3 ids returned: the first 2 are kept, hasNext is true, and
        // hasPrevious is always false.
        boolean hasNext = projectIds.size() > limit;
        boolean hasPrevious = false;
        window = new Window<>(projectIds.subList(0, Math.min(projectIds.size(), limit)), index -> position, hasNext, hasPrevious);
      }
    }
    return window;
  }

  @Override
  public List<OrganizationProjectOwnership> findAllByProjectId(String projectId) {
    // Unlike the paged method, this lookup and the one below take no account id and are not
    // filtered by the current account.
    return this.organizationProjectOwnershipRepository.findAllByProjectId(projectId);
  }

  @Override
  public List<OrganizationProjectOwnership> findAllByOrganizationId(UUID organizationId) {
    return this.organizationProjectOwnershipRepository.findAllByOwnerId(organizationId);
  }

  private Window<String> findAllForward(UUID currentAccountId, UUID ownerId, KeysetScrollPosition position, String cursorId, int limit) {
    var projectIds = this.organizationProjectOwnershipRepository
      .findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(currentAccountId, ownerId, cursorId, limit + 1);
    // hasNext comes from the extra id fetched by asking for limit + 1 ids after the cursor.
    boolean hasNext = projectIds.size() > limit;
    boolean hasPrevious = false;
    if (!projectIds.isEmpty()) {
      String firstProjectId = projectIds.get(0);
      // A one-id query before the first returned id decides hasPrevious, under the same visibility
      // and ownership filter.
      hasPrevious = !this.organizationProjectOwnershipRepository
        .findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdBeforeCursor(currentAccountId, ownerId, firstProjectId, 1).isEmpty();
    }
    return new Window<>(projectIds.subList(0, Math.min(projectIds.size(), limit)), index -> position, hasNext, hasPrevious);
  }

  private Window<String> findAllBackward(UUID currentAccountId, UUID ownerId, KeysetScrollPosition position, String cursorId, int limit) {
    var projectIds = this.organizationProjectOwnershipRepository
      .findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdBeforeCursor(currentAccountId, ownerId, cursorId, limit + 1);
    // Backward: more than limit ids before the cursor means an earlier page exists, and a one-id
    // probe after the last returned id decides hasNext.
    boolean hasPrevious = projectIds.size() > limit;
    boolean hasNext = false;
    if (!projectIds.isEmpty()) {
      String lastProjectId = projectIds.get(projectIds.size() - 1);
      hasNext = !this.organizationProjectOwnershipRepository
        .findAllVisibleProjectIdsByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(currentAccountId, ownerId, lastProjectId, 1).isEmpty();
    }
    if (hasPrevious) {
      // With hasPrevious, indices size - limit up to limit + 1 are kept; for limit 2 and 3 ids
      // that is indices 1 and 2, dropping the first id.
      return new Window<>(projectIds.subList(projectIds.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
    }
    return new Window<>(projectIds, index -> position, hasNext, hasPrevious);
  }

}
