/*
 * Read-side lookups of Commits that tie each result to a Project or History and check the caller's
 * access. The project-based findCommit walks Commit to Branch to History, keeps the Commit only
 * when the History's project matches and the caller has READ access, and logs each refusal. The
 * other lookup checks only that the Commit's Branch belongs to the given History. The getCommits
 * variants check READ access on the History's project, or on the Branch's History's project,
 * before delegating to the commit repository.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * The main implementation of {@link ICommitSearchService} interface.
 */
@Service
public class CommitSearchService implements ICommitSearchService {

    private static final Logger LOG = LoggerFactory.getLogger(CommitSearchService.class);

    private final IBranchRepository branchRepository;

    private final ICommitRepository commitRepository;

    private final IHistoryRepository historyRepository;

    private final IProjectAccessLevelService projectAccessLevelService;

    public CommitSearchService(IBranchRepository branchRepository, ICommitRepository commitRepository,
            IHistoryRepository historyRepository, IProjectAccessLevelService projectAccessLevelService) {
        this.branchRepository = Objects.requireNonNull(branchRepository);
        this.commitRepository = Objects.requireNonNull(commitRepository);
        this.historyRepository = Objects.requireNonNull(historyRepository);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
    }

    /**
     * Any missing link, a project mismatch or a missing READ access level gives an empty Optional.
     * A refusal shows up as "not found" here, with a log line, instead of an exception.
     */
    @Override
    public Optional<ICommit> findCommit(String projectId, CommitID commitId) {
        // First, find the Commit - if it exists.
        return this.commitRepository.findById(commitId)
                // Get its Branch - which shall also exist.
                .filter(commit -> this.branchRepository.findById(commit.getId().getBranchId())
                        // Get its History - which shall also exist.
                        .flatMap(branch -> this.historyRepository.findById(branch.getHistoryId()))
                        // Get its Project.
                        .filter(history -> {
                            // A mismatch is logged as an error with the authenticated user's name,
                            // then filters the History out.
                            boolean projectIdMatches = projectId.equals(history.getProjectId());
                            if (!projectIdMatches) {
                                LOG.error(String.format(
                                        "%s - Forbidden attempt to access commit '%s' in project '%s': Commit belongs to a different project",
                                        SecurityContextHolder.getContext().getAuthentication().getName(), commitId,
                                        projectId));
                            }
                            return projectIdMatches;
                        })
                        .filter(history -> {
                            // hasAccessLevel returns a boolean, so a denied caller gets an empty
                            // result here, unlike getCommits, which calls checkAccessLevel.
                            boolean allowed = this.projectAccessLevelService.hasAccessLevel(history.getProjectId(),
                                    "READ");
                            if (!allowed) {
                                LOG.warn(String.format(
                                        "%s - Forbidden attempt to access commit '%s': user has no %s access to project '%s'",
                                        SecurityContextHolder.getContext().getAuthentication().getName(), commitId,
                                        "READ", projectId));
                            }
                            return allowed;
                        })
                        // Keep the commit only if its Project matches the given argument and is readable
                        .isPresent());
    }

    /**
     * Looks only at the Branch's history ID, not at the History row, the Project or access levels.
     * A Commit whose Branch is missing or in another History gives an empty Optional.
     */
    @Override
    public Optional<ICommit> findCommit(IHistory history, CommitID commitId) {
        // First, find the Commit - if it exists.
        return this.commitRepository.findById(commitId)
                // Get its Branch - which shall also exist.
                .filter(commit -> this.branchRepository.findById(commit.getId().getBranchId()).filter(branch -> {
                    boolean historyIdMatches = history.getId().equals(branch.getHistoryId());
                    if (!historyIdMatches) {
                        LOG.error(String.format(
                                "%s - Forbidden attempt to access commit '%s' in history '%s': Commit belongs to a different history",
                                SecurityContextHolder.getContext().getAuthentication().getName(), commitId,
                                history.getId()));
                    }
                    return historyIdMatches;
                })
                        // Keep the commit only if its branch is in the given History.
                        .isPresent());
    }

    @PreAuthorize("isAuthenticated()")
    @Override
    public List<ICommit> getCommits(IHistory history, Optional<Integer> maxVersion, int limit) {
        // The access check on the History's project runs before the repository query. maxVersion
        // and limit are passed through unchanged.
        this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "READ");
        return this.commitRepository.getCommits(history.getId(), maxVersion, limit);
    }

    @PreAuthorize("isAuthenticated()")
    @Override
    public List<ICommit> getCommits(IHistory history, String objectId, Optional<Integer> maxVersion, int limit) {
        this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "READ");
        return this.commitRepository.getCommits(history.getId(), objectId, maxVersion, limit);
    }

    @PreAuthorize("isAuthenticated()")
    @Override
    public List<ICommit> getCommits(IBranch branch, long modelId, Optional<Integer> maxVersion, int limit) {
        // Access is checked through the Branch's History, since a Branch carries only a history
        // ID.
        this.checkReadAccess(branch);
        return this.commitRepository.getBranchCommits(branch.getId(), modelId, maxVersion, limit);
    }

    @PreAuthorize("isAuthenticated()")
    @Override
    public List<ICommit> getCommits(IBranch branch, long modelId, String objectId, Optional<Integer> maxVersion, int limit) {
        this.checkReadAccess(branch);
        return this.commitRepository.getBranchCommits(branch.getId(), modelId, objectId, maxVersion, limit);
    }

    private void checkReadAccess(IBranch branch) {
        // If the Branch's History is not found, orElseThrow throws NoSuchElementException and no
        // commits are read.
        IHistory history = this.historyRepository.findById(branch.getHistoryId()).orElseThrow();
        this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "READ");
    }
}
