/*
 * Looks up branches within one history in three ways: a page filtered by an IBranchFilter, a
 * single branch by id that may be absent, and a list of every branch with a given title, which may
 * hold several.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service interface for searching for {@link IBranch} domain objects.
 */
public interface IBranchSearchService {

    Page<? extends IBranch> getBranches(IHistory history, IBranchFilter filter, Pageable pageable);

    Optional<? extends IBranch> findBranch(IHistory history, UUID branchId);

    List<? extends IBranch> findBranchesByTitle(IHistory history, String title);
}
