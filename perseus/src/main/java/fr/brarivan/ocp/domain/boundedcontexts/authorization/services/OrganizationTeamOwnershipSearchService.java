/*
 * Finds the teams an organization owns, by team id, by organization name, or as keyset-paginated
 * windows. findAllByOrganizationId follows a fixed order. When the limit is positive, a String
 * under the position key "id" is parsed as a team UUID and checked as owned by the organization.
 * The position's direction then picks findAllForward or findAllBackward; without such a key the
 * first page is read. Each page fetch asks for limit + 1 rows and uses the surplus row for one
 * flag, plus a one-row probe beyond the other edge for the opposite flag.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationTeamOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;

@Service
public class OrganizationTeamOwnershipSearchService implements IOrganizationTeamOwnershipSearchService {

  private final IOrganizationTeamOwnershipRepository organizationTeamOwnershipRepository;

  public OrganizationTeamOwnershipSearchService(IOrganizationTeamOwnershipRepository organizationTeamOwnershipRepository) {
    this.organizationTeamOwnershipRepository = Objects.requireNonNull(organizationTeamOwnershipRepository);
  }

  @Override
  public Optional<OrganizationTeamOwnership> findByTeamId(UUID teamId) {
    return this.organizationTeamOwnershipRepository.findByTeamId(teamId);
  }

  @Override
  public Window<OrganizationTeamOwnership> findAllByOrganizationId(UUID organizationId, KeysetScrollPosition position, int limit) {
    // This empty window with both flags false is returned unchanged in three cases: a non-positive
    // limit, a cursor team the organization does not own, or a position scrolling neither way.
    Window<OrganizationTeamOwnership> window = new Window<OrganizationTeamOwnership>(
        List.of(),
        index -> position,
        false,
        false
    );

    if (limit > 0) {
      Object cursorTeamKey = position.getKeys().get("id");
      if (cursorTeamKey instanceof String cursorTeamId) {
        // If the team used as cursor is not owned by the given organization, returns an empty window.
        UUID teamId = UUID.fromString(cursorTeamId);
        boolean isCursorValid = this.organizationTeamOwnershipRepository.existsTeamOwnedOrganizationId(organizationId, teamId);
        if (isCursorValid) {
          if (position.scrollsForward()) {
            window = findAllForward(organizationId, position, teamId, limit);
          } else if (position.scrollsBackward()) {
            window = findAllBackward(organizationId, position, teamId, limit);
          }
        }
      } else {
        // One more element than requested is fetched to know whether there is a next page
        List<OrganizationTeamOwnership> organizationTeamOwnerships = organizationTeamOwnershipRepository.findAllTeamsByOrganizationIdAfterCursor(organizationId, null, limit + 1);

        // Example: with limit 5, six rows give hasNext true and a window of the first 5. Four rows
        // give hasNext false and all four are kept.
        boolean hasNext = organizationTeamOwnerships.size() > limit;
        boolean hasPrevious = false;

        window = new Window<>(
            organizationTeamOwnerships.subList(0, Math.min(organizationTeamOwnerships.size(), limit)),
            index -> position,
            hasNext,
            hasPrevious
        );
      }
    }
    return window;
  }

  /**
   * Builds a forward page after the cursor team. The first returned team's id is used to probe for
   * an earlier row, so hasPrevious stays false when the page is empty.
   */
  private Window<OrganizationTeamOwnership> findAllForward(
      UUID organizationId,
      KeysetScrollPosition position,
      UUID cursorId,
      int limit
  ) {
    List<OrganizationTeamOwnership> organizationTeamOwnerships = organizationTeamOwnershipRepository.findAllTeamsByOrganizationIdAfterCursor(organizationId, cursorId, limit + 1);

    boolean hasNext = organizationTeamOwnerships.size() > limit;

    boolean hasPrevious = false;
    if (!organizationTeamOwnerships.isEmpty()) {
      UUID firstTeamId = organizationTeamOwnerships.get(0).getTeam().getId();
      hasPrevious = !this.organizationTeamOwnershipRepository.findAllTeamsByOrganizationIdBeforeCursor(organizationId, firstTeamId, 1).isEmpty();
    }

    return new Window<>(organizationTeamOwnerships.subList(0, Math.min(organizationTeamOwnerships.size(), limit)), index -> position, hasNext, hasPrevious);
  }

  /**
   * Builds a backward page before the cursor team. hasPrevious comes from the surplus row, and
   * hasNext from a one-row probe after the last returned team.
   */
  private Window<OrganizationTeamOwnership> findAllBackward(
      UUID organizationId,
      KeysetScrollPosition position,
      UUID cursorId,
      int limit
  ) {
    List<OrganizationTeamOwnership> organizationTeamOwnerships = organizationTeamOwnershipRepository.findAllTeamsByOrganizationIdBeforeCursor(organizationId, cursorId, limit + 1);

    boolean hasPrevious = organizationTeamOwnerships.size() > limit;

    boolean hasNext = false;
    if (!organizationTeamOwnerships.isEmpty()) {
      UUID lastTeamId = organizationTeamOwnerships.get(organizationTeamOwnerships.size() - 1).getTeam().getId();
      hasNext = !this.organizationTeamOwnershipRepository.findAllTeamsByOrganizationIdAfterCursor(organizationId, lastTeamId, 1).isEmpty();
    }

    if (hasPrevious) {
      // Example: with limit 2 and three rows, subList(1, 3) drops the surplus first row. This
      // relies on the repository returning exactly limit + 1 rows whenever hasPrevious is true.
      return new Window<>(organizationTeamOwnerships.subList(organizationTeamOwnerships.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
    } else {
      return new Window<>(organizationTeamOwnerships, index -> position, hasNext, hasPrevious);
    }
  }

  /**
   * Not paginated: returns every ownership for the named organization in one list.
   */
  @Override
  public List<OrganizationTeamOwnership> findAllByOrganizationName(String organizationName) {
    return this.organizationTeamOwnershipRepository.findAllTeamsByOrganizationName(organizationName);
  }
}
