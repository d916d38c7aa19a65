/*
 * Searches the project ownerships of an owner, either as a plain list or as keyset-paginated
 * windows. Most queries also pass the id of the account returned by
 * AccountIdProvider.getCurrentAccount(), so results depend on the caller; the project-id lookup
 * and the ownership check do not. The paginated search first checks that the cursor project passes
 * the repository's existence check for this account and owner, then runs a forward or a backward
 * query. Each of those queries asks for one row more than the limit to detect a further page, and
 * one single-row query in the other direction sets the opposite flag. Every returned window maps
 * each index to the incoming position.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.repositories.IProjectOwnershipRepository;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.stereotype.Service;

/**
 * Used to search project ownerships.
 *
 */
@Service
public class ProjectOwnershipSearchService implements IProjectOwnershipSearchService {
    private final IProjectOwnershipRepository projectOwnershipRepository;

    public ProjectOwnershipSearchService(IProjectOwnershipRepository projectOwnershipRepository) {
        this.projectOwnershipRepository = Objects.requireNonNull(projectOwnershipRepository);
    }

    @Override
    public List<ProjectOwnership> findAllByProjectId(String projectId) {
        return this.projectOwnershipRepository.findAllByProjectId(projectId);
    }

    @Override
    public List<ProjectOwnership> findAllByOwnerId(UUID ownerId) {
        // Unlike findAllByProjectId, the repository query also receives the current account's id,
        // so two callers can get different lists for the same owner.
        return this.projectOwnershipRepository.findAllVisibleByCurrentAccountIdAndOwnedByOwnerId(AccountIdProvider.getCurrentAccount().getId(), ownerId);
    }

    @Override
    public Window<ProjectOwnership> findAllByOwnerId(UUID ownerId, KeysetScrollPosition position, int limit) {
        UUID currentAccountId = AccountIdProvider.getCurrentAccount().getId();
        // Default result is an empty window with no previous or next page. It is returned
        // unchanged when limit is zero or negative, or when the cursor project fails the existence
        // check.
        Window<ProjectOwnership> window = new Window<>(List.of(), index -> position, false, false);
        if (limit > 0) {
            // The cursor is read from the "id" key. A missing key or a non-String value falls
            // through to the first-page branch.
            var cursorProjectKey = position.getKeys().get("id");
            if (cursorProjectKey instanceof String cursorProjectId) {
                if (this.projectOwnershipRepository.existsProjectVisibleByCurrentAccountIdAndOwnedByOwnerId(currentAccountId, ownerId, cursorProjectId)) {
                    // A KeysetScrollPosition scrolls either forward or backward, so one of the two
                    // branches runs.
                    if (position.scrollsForward()) {
                        window = this.findAllForward(currentAccountId, ownerId, position, cursorProjectId, limit);
                    } else if (position.scrollsBackward()) {
                        window = this.findAllBackward(currentAccountId, ownerId, position, cursorProjectId, limit);
                    }
                }
            } else {
                // With no cursor, reading starts from a null cursor and fetches limit + 1 rows.
                // For example, limit 10 with 11 rows back gives hasNext true and a window of the
                // first 10. hasPrevious stays false on a first page.
                List<ProjectOwnership> projectOwnerships = this.projectOwnershipRepository.findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(currentAccountId, ownerId, null, limit + 1);
                boolean hasNext = projectOwnerships.size() > limit;
                boolean hasPrevious = false;
                window = new Window<>(projectOwnerships.subList(0, Math.min(projectOwnerships.size(), limit)), index -> position, hasNext, hasPrevious);
            }
        }

        return window;
    }

    private Window<ProjectOwnership> findAllForward(UUID currentAccountId, UUID ownerId, KeysetScrollPosition position, String cursorId, int limit) {
        // Rows after the cursor, one more than the limit: an extra row means a next page exists,
        // and the subList below cuts it off.
        List<ProjectOwnership> projectOwnerships = this.projectOwnershipRepository.findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(currentAccountId, ownerId, cursorId, limit + 1);
        boolean hasNext = projectOwnerships.size() > limit;
        boolean hasPrevious = false;
        if (!projectOwnerships.isEmpty()) {
            // A previous page exists when at least one row comes before the first row of this
            // window, so a single-row query is enough.
            String firstProjectId = projectOwnerships.get(0).getProject().getId();
            hasPrevious = !this.projectOwnershipRepository.findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdBeforeCursor(currentAccountId, ownerId, firstProjectId, 1).isEmpty();
        }
        return new Window<>(projectOwnerships.subList(0, Math.min(projectOwnerships.size(), limit)), index -> position, hasNext, hasPrevious);
    }

    private Window<ProjectOwnership> findAllBackward(UUID currentAccountId, UUID ownerId, KeysetScrollPosition position, String cursorId, int limit) {
        List<ProjectOwnership> projectOwnerships = this.projectOwnershipRepository.findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdBeforeCursor(currentAccountId, ownerId, cursorId, limit + 1);
        // Mirror of the forward case: the extra row signals a previous page, and the row after the
        // last returned project decides hasNext.
        boolean hasPrevious = projectOwnerships.size() > limit;
        boolean hasNext = false;
        if (!projectOwnerships.isEmpty()) {
            String lastProjectId = projectOwnerships.get(projectOwnerships.size() - 1).getProject().getId();
            hasNext = !this.projectOwnershipRepository.findAllVisibleByCurrentAccountIdAndOwnedByOwnerIdAfterCursor(currentAccountId, ownerId, lastProjectId, 1).isEmpty();
        }
        if (hasPrevious) {
            // With more than limit rows, the window keeps the last limit of them. For limit 3 and
            // 4 rows, this gives subList(1, 4) and drops the extra row at the front.
            return new Window<>(projectOwnerships.subList(projectOwnerships.size() - limit, limit + 1), index -> position, hasNext, hasPrevious);
        } else {
            // At most limit rows came back, so all of them form the window.
            return new Window<>(projectOwnerships, index -> position, hasNext, hasPrevious);
        }
    }

    @Override
    public boolean isOwner(UUID ownerId, String projectId) {
        return this.projectOwnershipRepository.isProjectOwnedByOwnerId(ownerId, projectId);
    }
}
