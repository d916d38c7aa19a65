/*
 * Builds nested, insertion-ordered maps that describe a project's version history for debugging,
 * and the bean exists only under the "dev" profile. Each public method first resolves the
 * project's history and throws NoSuchElementException when it has none. exportProjectHistory walks
 * branches and baselines. The model, model-object and single-commit exports work on the first
 * branch titled "Master". Every commit is rendered by the private exportCommit. That method lists
 * its resource states sorted by URI and loads each stored state, as parsed JSON when possible and
 * as raw text otherwise.
 */
package fr.brarivan.perseus.server.app.services.debug;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.api.IBranchSearchService;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * This service is in charge of exporting history information as a debugging tooling.
 */
@Service
@Profile("dev")
public class DebugHistoryService {

    private final IBranchRepository branchRepository;

    private final IBaselineRepository baselineRepository;

    private final ICommitRepository commitRepository;

    private final IResourceStateRepository resourceStateRepository;

    private final IStateRepository stateRepository;

    private final IBranchSearchService branchSearchService;

    private final ICommitSearchService commitSearchService;

    private final IHistorySearchService historySearchService;

    /**
     * Package-private constructor for injection; every dependency must be non-null, and
     * requireNonNull fails at construction with a NullPointerException rather than later during an
     * export.
     */
    DebugHistoryService(IHistorySearchService historySearchService, IBranchRepository branchRepository, IBaselineRepository baselineRepository,
            ICommitRepository commitRepository, IResourceStateRepository resourceStateRepository, 
            IStateRepository stateRepository, IBranchSearchService branchSearchService,
            ICommitSearchService commitSearchService) {
        this.historySearchService = Objects.requireNonNull(historySearchService);
        this.branchRepository = Objects.requireNonNull(branchRepository);
        this.baselineRepository = Objects.requireNonNull(baselineRepository);
        this.commitRepository = Objects.requireNonNull(commitRepository);
        this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
        this.stateRepository = Objects.requireNonNull(stateRepository);
        this.branchSearchService = Objects.requireNonNull(branchSearchService);
        this.commitSearchService = Objects.requireNonNull(commitSearchService);
    }

    /**
     * Returns an empty map when the history has neither branches nor baselines, because each key
     * is added only when its list is non-empty.
     */
    public Map<Object, Object> exportProjectHistory(String projectId) {
        IHistory history = this.historySearchService.findHistoryByProjectId(projectId).orElseThrow();
        LinkedHashMap<Object, Object> export = new LinkedHashMap<>();
        // Loads every branch from the repository and keeps those of this history in memory;
        // sorting by id keeps the output order independent of repository order.
        List<IBranch> branches = this.branchRepository.findAll().stream()
                .filter(branch -> branch.getHistoryId().equals(history.getId()))
                .sorted((b1, b2) -> b1.getId().compareTo(b2.getId()))
                .toList();
        if (!branches.isEmpty()) {
            export.put("branches", branches.stream().map(this::exportBranch).toList());
        }
        List<IBaseline> baselines = this.baselineRepository.findAll().stream()
                .filter(baseline -> baseline.getHistoryId().equals(history.getId()))
                .sorted((t1, t2) -> t1.getId().compareTo(t2.getId()))
                .toList();
        if (!baselines.isEmpty()) {
            export.put("baselines", baselines.stream().map(this::exportTag).toList());
        }
        return export;
    }

    /**
     * The limit and Optional.empty() are forwarded unchanged to getCommits, and each returned
     * commit is exported with all of its resource states.
     */
    public List<Map<Object, Object>> exportModelHistory(String projectId, long modelId, Integer limit) {
        IHistory history = this.historySearchService.findHistoryByProjectId(projectId).orElseThrow();
        // When several branches share the title "Master" the first one returned is used; when none
        // exists, orElseThrow raises NoSuchElementException.
        IBranch mainBranch = this.branchSearchService.findBranchesByTitle(history, "Master").stream().findFirst().orElseThrow();
        List<ICommit> commits = this.commitSearchService.getCommits(mainBranch, modelId, Optional.empty(), limit);
        return commits.stream().map(commit -> this.exportCommit(commit, Optional.empty())).toList();
    }

    /**
     * The object id narrows both the commits fetched from the search service and the resource
     * states kept inside each exported commit.
     */
    public List<Map<Object, Object>> exportModelObjectHistory(String projectId, long modelId, String objectId, Integer limit) {
        IHistory history = this.historySearchService.findHistoryByProjectId(projectId).orElseThrow();
        IBranch mainBranch = this.branchSearchService.findBranchesByTitle(history, "Master").stream().findFirst().orElseThrow();
        List<ICommit> commits = this.commitSearchService.getCommits(mainBranch, modelId, objectId, Optional.empty(), limit);
        return commits.stream().map(commit -> this.exportCommit(commit, Optional.of(objectId))).toList();
    }

    /**
     * Addresses a commit by the main branch id plus a version: version 3 becomes
     * CommitID(masterBranchId, 3), and an unknown version makes orElseThrow raise
     * NoSuchElementException.
     */
    public Map<Object, Object> exportCommit(String projectId, int version) {
        IHistory history = this.historySearchService.findHistoryByProjectId(projectId).orElseThrow();
        IBranch mainBranch = this.branchSearchService.findBranchesByTitle(history, "Master").stream().findFirst().orElseThrow();
        CommitID commitId = new CommitID(mainBranch.getId(), version);
        ICommit commit = this.commitRepository.findById(commitId).orElseThrow();
        return this.exportCommit(commit, Optional.empty());
    }

    /**
     * Optional keys appear only when meaningful: isArchived only when true, modifiedBy only when
     * non-null, and the starting-point pair only when a starting point is present.
     */
    private Map<Object, Object> exportBranch(IBranch entity) {
        LinkedHashMap<Object, Object> export = new LinkedHashMap<>();
        export.put("title", entity.getTitle());
        if (entity.isArchived()) {
            export.put("isArchived", entity.isArchived());
        }
        export.put("createdBy", entity.getCreatedBy());
        if (entity.getModifiedBy() != null) {
            export.put("modifiedBy", entity.getModifiedBy());
        }
        if (entity.getStartingPoint().isPresent()) {
            // The starting point's branch is resolved to its title with a bare get(), so a branch
            // id with no stored branch raises NoSuchElementException.
            export.put("startingPointBranchTitle", this.branchRepository.findById(entity.getStartingPoint().get().getBranchId()).get().getTitle());
            export.put("startingPoinVersion", entity.getStartingPoint().get().getVersion());
        }
        // Sorts ascending by version and then reverses, so commits come out newest first: versions
        // 1, 3, 2 become 3, 2, 1.
        List<ICommit> commits = this.commitRepository.findAll().stream()
                .filter(commit -> commit.getId().getBranchId().equals(entity.getId()))
                .sorted((c1, c2) -> Integer.compare(c1.getId().getVersion(), c2.getId().getVersion()))
                .collect(Collectors.toList());
        Collections.reverse(commits);
        if (!commits.isEmpty()) {
            export.put("commits", commits.stream().map(commit -> this.exportCommit(commit, Optional.empty())).toList());
        }
        return export;
    }

    /**
     * Unlike a branch, a baseline always writes modifiedBy, even when it is null, and names its
     * commit by the branch title plus the version.
     */
    private Map<Object, Object> exportTag(IBaseline entity) {
        LinkedHashMap<Object, Object> export = new LinkedHashMap<>();
        export.put("title", entity.getTitle());
        export.put("createdBy", entity.getCreatedBy());
        export.put("modifiedBy", entity.getModifiedBy());
        // The branch lookup uses a bare get(), so a baseline that points at an unknown branch id
        // throws NoSuchElementException.
        export.put("commitBranchTitle", this.branchRepository.findById(entity.getCommitId().getBranchId()).get().getTitle());
        export.put("commitVersion", entity.getCommitId().getVersion());
        return export;
    }

    private Map<Object, Object> exportCommit(ICommit entity, Optional<String> objectId) {
        List<Map<Object, Object>> resourceStates;
        if (objectId.isPresent()) {
            // Keeps the resource states whose full URI string ends with the object id, a plain
            // suffix test: id "42" keeps ".../42" and also ".../142".
            resourceStates = this.resourceStateRepository.findByCommitId(entity.getId()).stream()
                    .filter(resourceState -> resourceState.getUri().endsWith(objectId.get()))
                    .sorted((rs1, rs2) -> rs1.getUri().compareTo(rs2.getUri()))
                    .map(this::exportResourceState)
                    .toList();
        } else {
            resourceStates = this.resourceStateRepository.findByCommitId(entity.getId()).stream()
                    .sorted((rs1, rs2) -> rs1.getUri().compareTo(rs2.getUri()))
                    .map(this::exportResourceState)
                    .toList();
        }
        LinkedHashMap<Object, Object> export = new LinkedHashMap<>();
        export.put("version", entity.getId().getVersion());
        export.put("message", entity.getMessage());
        export.put("commiter", entity.getCommitter());
        // Props are placed as returned by the commit, with no conversion.
        export.put("props", entity.getProps());
        export.put("resourceStates", resourceStates);
        return export;
    }

    private Map<Object, Object> exportResourceState(IResourceState entity) {
        LinkedHashMap<Object, Object> export = new LinkedHashMap<>();
        export.put("uri", entity.getUri());
        // The state is null when the resource has no hash or when no stored state matches that
        // hash.
        export.put("state", entity.getStateHash().map(this::getState).orElse(null));
        return export;
    }

    /**
     * Reads the stored bytes as UTF-8 and returns a JsonNode when they parse as JSON, otherwise
     * the raw string; a failed read becomes an IllegalStateException.
     */
    private Object getState(String hash) {
        return this.stateRepository.findById(hash).map(state -> {
            try (InputStream dataAsStream = state.getDataAsStream()) {
                String content = new String(dataAsStream.readAllBytes(), StandardCharsets.UTF_8);
                JsonNode node;
                // The inner catch makes a parse failure return the text instead of reaching the
                // outer catch, which would turn it into an IllegalStateException.
                try {
                    node = new ObjectMapper().readTree(content);
                } catch (IOException e) {
                    return content;
                }
                return node;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).orElse(null);
    }

}
