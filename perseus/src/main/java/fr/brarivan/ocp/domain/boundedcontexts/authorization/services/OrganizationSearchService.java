/*
 * Looks up organizations through one repository and builds keyset-paginated windows of the
 * organizations an account administers or belongs to. Both window methods follow the same pattern.
 * When the limit is positive, a String stored under the position key "id" is taken as the name of
 * the cursor organization. That name is checked against the owner or member, then passed to a
 * forward or backward helper. When there is no such key, the first page is fetched instead. Each
 * fetch asks for limit + 1 rows so that the extra row shows whether another page exists. A one-row
 * probe past the opposite edge sets the other flag.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IOrganizationRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;

@Service
public class OrganizationSearchService implements IOrganizationSearchService {

  /**
   * Serves as the data source for every query; the constructor rejects null.
   */
  private final IOrganizationRepository organizationRepository;

  public OrganizationSearchService(IOrganizationRepository organizationRepository) {
    this.organizationRepository = Objects.requireNonNull(organizationRepository);
  }

  @Override
  public Optional<Organization> findByName(String name) {
    return this.organizationRepository.findByName(name);
  }

  @Override
  public List<Organization> findAllWhereOwnerIdIsAdmin(UUID ownerId) {
    return this.organizationRepository.findAllWithOwnerIdAsAdmin(ownerId);
  }

  @Override
  public Window<Organization> findAllByOwnerId(UUID ownerId, KeysetScrollPosition position, int limit) {
    // This default window is empty with both flags false. It is returned unchanged when limit is
    // zero or negative, when the cursor organization fails the owner check, or when the position
    // scrolls neither way. Every index maps back to the incoming position.
    Window<Organization> window = new Window<Organization>(
        List.of(),
        index -> position,
        false,
        false
    );
    if (limit > 0) {
      // The "id" key carries an organization name rather than a UUID. Any non-String value,
      // including a missing key, falls through to the first-page branch.
      Object cursorOrganizationKey = position.getKeys().get("id");
      if (cursorOrganizationKey instanceof String cursorOrganizationName) {
        // If the organization used as cursor is not the owner of the given ownerId, returns an empty
        // window.
        boolean isCursorValid = this.organizationRepository.existsOrganizationWithOwnerIdAsAdmin(ownerId, cursorOrganizationName);
        if (isCursorValid) {
          if (position.scrollsForward()) {
            window = findAllForwardByOwnerId(ownerId, position, cursorOrganizationName, limit);
          } else if (position.scrollsBackward()) {
            window = findAllBackwardByOwnerId(ownerId, position, cursorOrganizationName, limit);
          }
        }
      } else {
        // One more element than requested is fetched to know whether there is a next page
        List<Organization> organizations = organizationRepository.findAllWithOwnerIdAsAdminAfterCursor(ownerId, null, limit + 1);

        // Example: with limit 10, eleven returned rows give hasNext true and the first 10 are
        // kept. Seven rows give hasNext false and all 7 are kept. hasPrevious is false because
        // this is the first page.
        boolean hasNext = organizations.size() > limit;
        boolean hasPrevious = false;

        window = new Window<>(
            organizations.subList(0, Math.min(organizations.size(), limit)),
            index -> position,
            hasNext,
            hasPrevious
        );
      }
    }
    return window;
  }

  /**
   * Follows the same flow as findAllByOwnerId, except that membership rather than admin ownership
   * decides both the cursor check and the rows returned.
   */
  @Override
  public Window<Organization> findAllByMemberId(UUID memberId, KeysetScrollPosition position, int limit) {
    Window<Organization> window = new Window<Organization>(
        List.of(),
        index -> position,
        false,
        false
    );
    if (limit > 0) {
      Object cursorOrganizationKey = position.getKeys().get("id");
      if (cursorOrganizationKey instanceof String cursorOrganizationName) {
        // If the organization used as cursor does not have the given member, returns an empty
        // window.
        boolean isCursorValid = this.organizationRepository.existsOrganizationWithMemberId(memberId, cursorOrganizationName);
        if (isCursorValid) {
          if (position.scrollsForward()) {
            window = findAllForwardByMemberId(memberId, position, cursorOrganizationName, limit);
          } else if (position.scrollsBackward()) {
            window = findAllBackwardByMemberId(memberId, position, cursorOrganizationName, limit);
          }
        }
      } else {
        // Fetches limit + 1 rows, as the owner branch does, so that hasNext can be read from the
        // list size.
        List<Organization> organizations = organizationRepository.findAllWithMemberIdAfterCursor(memberId, null, limit + 1);

        boolean hasNext = organizations.size() > limit;
        boolean hasPrevious = false;

        window = new Window<>(
            organizations.subList(0, Math.min(organizations.size(), limit)),
            index -> position,
            hasNext,
            hasPrevious
        );
      }
    }
    return window;
  }

  @Override
  public List<Organization> findAllById(List<UUID> organizationIds) {
    return organizationRepository.findAllById(organizationIds);
  }

  @Override
  public Optional<Organization> findById(UUID organizationId) {
    return organizationRepository.findById(organizationId);
  }

  /**
   * Builds a forward page after the cursor name. hasNext comes from the extra row. hasPrevious
   * comes from a one-row query for an admin-owned organization before the first returned one. When
   * nothing comes back, hasPrevious stays false.
   */
  private Window<Organization> findAllForwardByOwnerId(
      UUID ownerId,
      KeysetScrollPosition position,
      String cursorId,
      int limit
  ) {
    List<Organization> organizations = organizationRepository.findAllWithOwnerIdAsAdminAfterCursor(ownerId, cursorId, limit + 1);

    boolean hasNext = organizations.size() > limit;

    boolean hasPrevious = false;
    if (!organizations.isEmpty()) {
      String firstOrganizationName = organizations.get(0).getName();
      hasPrevious = !this.organizationRepository.findAllWithOwnerIdAsAdminBeforeCursor(ownerId, firstOrganizationName, 1).isEmpty();
    }

    return new Window<>(organizations.subList(0, Math.min(organizations.size(), limit)), index -> position, hasNext, hasPrevious);
  }

  /**
   * Builds a backward page before the cursor name. An extra row, if present, sets hasPrevious.
   * hasNext comes from a one-row query after the last returned organization.
   */
  private Window<Organization> findAllBackwardByOwnerId(
      UUID ownerId,
      KeysetScrollPosition position,
      String cursorId,
      int limit
  ) {
    List<Organization> organizations = organizationRepository.findAllWithOwnerIdAsAdminBeforeCursor(ownerId, cursorId, limit + 1);

    boolean hasPrevious = organizations.size() > limit;

    boolean hasNext = false;
    if (!organizations.isEmpty()) {
      String lastOrganizationName = organizations.get(organizations.size() - 1).getName();
      hasNext = !this.organizationRepository.findAllWithOwnerIdAsAdminAfterCursor(ownerId, lastOrganizationName, 1).isEmpty();
    }

    if (hasPrevious) {
      // Example: with limit 3 and four rows returned, subList(1, 4) drops the first row, which is
      // the extra one, and keeps the last three. These bounds assume the repository returned
      // exactly limit + 1 rows.
      return new Window<>(organizations.subList(organizations.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
    } else {
      return new Window<>(organizations, index -> position, hasNext, hasPrevious);
    }
  }

  /**
   * Member counterparts of the two owner helpers; they differ only in the repository queries, and
   * the cursor and flag handling is the same.
   */
  private Window<Organization> findAllForwardByMemberId(
      UUID memberId,
      KeysetScrollPosition position,
      String cursorId,
      int limit
  ) {
    List<Organization> organizations = organizationRepository.findAllWithMemberIdAfterCursor(memberId, cursorId, limit + 1);

    boolean hasNext = organizations.size() > limit;

    boolean hasPrevious = false;
    if (!organizations.isEmpty()) {
      String firstOrganizationName = organizations.get(0).getName();
      hasPrevious = !this.organizationRepository.findAllWithMemberIdBeforeCursor(memberId, firstOrganizationName, 1).isEmpty();
    }

    return new Window<>(organizations.subList(0, Math.min(organizations.size(), limit)), index -> position, hasNext, hasPrevious);
  }

  private Window<Organization> findAllBackwardByMemberId(
      UUID memberId,
      KeysetScrollPosition position,
      String cursorId,
      int limit
  ) {
    List<Organization> organizations = organizationRepository.findAllWithMemberIdBeforeCursor(memberId, cursorId, limit + 1);

    boolean hasPrevious = organizations.size() > limit;

    boolean hasNext = false;
    if (!organizations.isEmpty()) {
      String lastOrganizationName = organizations.get(organizations.size() - 1).getName();
      hasNext = !this.organizationRepository.findAllWithMemberIdAfterCursor(memberId, lastOrganizationName, 1).isEmpty();
    }

    if (hasPrevious) {
      return new Window<>(organizations.subList(organizations.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
    } else {
      return new Window<>(organizations, index -> position, hasNext, hasPrevious);
    }
  }

}
