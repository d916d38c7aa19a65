/*
 * Folds a project's legacy histories into one new history in the "2026.5.0" format. run() refuses
 * to start if such a history already exists for the project. It creates the new history with a
 * root "Master" branch owned by the "system" account, and rebuilds each commit of the old
 * non-archived branches on that branch in timestamp order, with its baselines and resource states.
 * New records are saved before any old record is deleted. Old data is then removed from resource
 * states up to the histories themselves.
 */
package fr.brarivan.perseus.server.services.versioning.migration;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectHistoryMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectHistoryMigrator.class);
    private final IHistoryRepository historyRepository;
    private final IBranchRepository branchRepository;
    private final IBaselineRepository baselineRepository;
    private final ICommitRepository commitRepository;
    private final IModelHistoryRepository modelHistoryRepository;
    private final IResourceStateRepository resourceStateRepository;
    private final IVersioningFactory versioningFactory;
    private final IMigrationVersioningFactory migrationVersioningFactory;
    private final IAccountSearchService accountSearchService;

    /**
     * The project whose history is built; it is also the key used to look for an existing 2026.5.0
     * history.
     */
    private final String projectId;
    /**
     * The histories to fold in; their ids select the branches and model histories that are
     * migrated and deleted.
     */
    private final List<IHistory> oldHistories;

    /**
     * The repositories and both factories go through requireNonNull, so a missing one fails here
     * rather than partway through a migration; the other arguments are stored as given.
     */
    public ProjectHistoryMigrator(IModelHistoryRepository modelHistoryRepository, IHistoryRepository historyRepository,
            IBranchRepository branchRepository, IBaselineRepository baselineRepository, ICommitRepository commitRepository,
            IResourceStateRepository resourceStateRepository, IVersioningFactory versioningFactory,
            IMigrationVersioningFactory migrationVersioningFactory, IAccountSearchService accountSearchService,
            String projectId, List<IHistory> oldHistories) {
        this.modelHistoryRepository = modelHistoryRepository;
        this.historyRepository = Objects.requireNonNull(historyRepository);
        this.branchRepository = Objects.requireNonNull(branchRepository);
        this.baselineRepository = Objects.requireNonNull(baselineRepository);
        this.commitRepository = Objects.requireNonNull(commitRepository);
        this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
        this.versioningFactory = Objects.requireNonNull(versioningFactory);
        this.migrationVersioningFactory = Objects.requireNonNull(migrationVersioningFactory);
        this.accountSearchService = accountSearchService;
        this.projectId = projectId;
        this.oldHistories = oldHistories;
    }

    /**
     * Runs the whole migration and returns the new, already saved history. Each lookup loads every
     * record of a repository with findAll and filters it in memory.
     */
    public IHistory run() {
        if (historyRepository.findByProjectId(projectId).stream().anyMatch(history -> "2026.5.0".equals(history.getFormat()))) {
            // 2026.5.0 histories were already created in database for the given project
            // We cannot run a migration from legacy format.
            throw new IllegalStateException(String.format(
                    "A History with 2026.5.0 format already exists for project %s. Cannot migrate legacy model histories.",
                    projectId));
        }
        final List<UUID> oldHistoriesIds = oldHistories.stream().map(IHistory::getId).toList();
        // Only non-archived branches whose history id is one of the old histories are migrated;
        // their ids then pick the commits to move.
        final List<IBranch> oldBranches = branchRepository.findAll().stream()
                .filter(branch -> !branch.isArchived() && oldHistoriesIds.contains(branch.getHistoryId()))
                .toList();
        final List<UUID> oldBranchesIds = oldBranches.stream().map(IBranch::getId).toList();

        // The root branch is created by the account named "system". It is looked up before anything
        // is written, so if that account is missing orElseThrow fails with no new history saved and
        // the migration can run again once the account exists.
        final UUID systemAccountId = accountSearchService.findByUsername("system").orElseThrow().getId();

        LOG.info(String.format("Creating a new project history for project with id %s.", projectId));
        final IHistory projectHistory = versioningFactory.newHistory(projectId);
        // Setting this format marks the history, so a second run for the same project stops at the
        // check at the top.
        projectHistory.setFormat("2026.5.0");
        historyRepository.save(projectHistory);

        // Create master branch
        final IBranch projectMainBranch = migrationVersioningFactory.newRootBranch(projectHistory, "Master", systemAccountId);
        // Every migrated commit goes on this single branch, so commits from several old branches
        // are merged into one line.
        branchRepository.save(projectMainBranch);

        // Migrate commits of the old branches, ordered by timestamp
        final List<ICommit> oldCommits = commitRepository.findAll().stream()
                .filter(commit -> oldBranchesIds.contains(commit.getId().getBranchId()))
                .sorted((c1, c2) -> c1.getTimestamp().compareTo(c2.getTimestamp()))
                .toList();
        LOG.info(String.format("Merging %d commits into project %s history.",
                oldCommits.size(), projectId));

        // Keep the state of elements of the history in memory before saving
        final Map<ICommit, ICommit> commitsMap = new HashMap<>();
        final Map<IBaseline, IBaseline> baselinesMap = new HashMap<>();
        final Map<IResourceState, IResourceState> resourceStatesMap = new HashMap<>();

        // Versions are renumbered from 1 in timestamp order: three old commits at t1 < t2 < t3,
        // even on two different branches, become versions 1, 2 and 3 on Master.
        int version = 1;
        for (ICommit oldCommit : oldCommits) {
            final ICommit projectCommit = migrationVersioningFactory.newCommit(projectMainBranch, version++, oldCommit);
            // The map keeps the new commits in memory until all are built; its keys are the old
            // commits deleted afterwards.
            commitsMap.put(oldCommit, projectCommit);

            // Baselines are matched to the old commit by commit id and re-created against the new
            // history and new commit.
            baselineRepository.findAll().stream()
            .filter(baseline -> baseline.getCommitId().equals(oldCommit.getId()))
            .forEach(oldBaseline -> baselinesMap.put(oldBaseline, migrationVersioningFactory.newBaseline(projectHistory, projectCommit, oldBaseline)));

            // Resource states likewise follow their old commit, by commit id, onto the new one.
            resourceStateRepository.findAll().stream()
            .filter(rs -> rs.getCommitId().equals(oldCommit.getId()))
            .forEach(oldResourceState -> resourceStatesMap.put(oldResourceState,
                    migrationVersioningFactory.newResourceState(projectCommit, oldResourceState)));
        }
        // All new records are saved before any old one is deleted, so an exception while saving
        // leaves the old data in place.
        commitRepository.saveAll(commitsMap.values());
        baselineRepository.saveAll(baselinesMap.values());
        resourceStateRepository.saveAll(resourceStatesMap.values());

        // Deletion runs from dependents to parents: resource states and baselines, which point at
        // commits by id, then the commits, then the branches those commits belonged to.
        resourceStateRepository.deleteAll(resourceStatesMap.keySet());
        baselineRepository.deleteAll(baselinesMap.keySet());
        commitRepository.deleteAll(commitsMap.keySet());
        // Archived branches of the old histories were filtered out above, so they are not deleted
        // here.
        branchRepository.deleteAll(oldBranches);

        // Delete the model histories linked to the old histories.
        modelHistoryRepository.deleteAll(modelHistoryRepository.findAll().stream()
                .filter(mh -> oldHistoriesIds.contains(mh.getHistoryId())).toList());

        // The old histories go last, after everything that refers to them by history id.
        historyRepository.deleteAll(oldHistories);

        return projectHistory;
    }
}
