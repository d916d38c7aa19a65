/*
 * Records a new Commit on a Branch from a client input that is either a delta or a full snapshot
 * of some models. commit checks WRITE access and the Branch, saves the input's states in their own
 * transaction, then takes a per-Branch fair lock. Under the lock it turns the input into a checked
 * delta against the latest stored resource states, saves the Commit and one resource state per
 * URI, and publishes a CommitCreated event. The lock is released only when the surrounding
 * transaction ends. Failures come back as IResult Failure values rather than exceptions.
 */
package fr.brarivan.perseus.server.versioning.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IState;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.CommitAndStates;
import fr.brarivan.perseus.server.versioning.api.CommitInput;
import fr.brarivan.perseus.server.versioning.api.CommitVO;
import fr.brarivan.perseus.server.versioning.api.FullResourceStateVO;
import fr.brarivan.perseus.server.versioning.api.ICommitCreationService;
import fr.brarivan.perseus.server.versioning.api.IStateService;
import fr.brarivan.perseus.server.versioning.api.ResourceStateVO;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.core.Ordered;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A service to create Commits.
 * <p>
 * Distinct Commits may be created concurrently for a given Branch, but they must be successive
 * according to the Branch history.
 * </p>
 *
 * <p>
 * Only one thread is allowed to execute at a time the critical code of
 * {@link CommitCreationService#commit(IHistory, CommitInput)}:
 * {@link CommitCreationService#getCheckedDeltaInput(CommitInput)},
 * {@link CommitCreationService#getFullModelState(UUID)},
 * {@link CommitCreationService#createCommitAndResourceStates(IBranch, CommitInput)}, and the
 * publication of the {@link CommitCreated} event. The aforementioned guaranteed that 2 commits for
 * the same Branch won't be created at the same time.
 * </p>
 */
@Service
public class CommitCreationService implements ICommitCreationService, ApplicationEventPublisherAware {
    private final IBranchRepository branchRepository;

    private final ICommitRepository commitRepository;

    private final IResourceStateRepository resourceStateRepository;

    private final IStateService stateService;

    private final IVersioningFactory versioningFactory;

    private final PlatformTransactionManager transactionManager;

    private final Clock clock;

    private final ObjectMapper objectMapper;

    /**
     * One fair ReentrantLock per Branch ID, created on first use by computeIfAbsent and reused by
     * later commits on that Branch. The synchronized map makes the lookup-or-create step atomic
     * across threads.
     */
    private final Map<UUID, Lock> branchLocks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Maximum wait for a Branch lock, in milliseconds. It comes from
     * perseus.versioning.branch-lock-timeout-ms and defaults to 1000.
     */
    private final int branchLockTimeoutMs;

    /**
     * Set by Spring through setApplicationEventPublisher after construction. It stays null when
     * the service is built by hand, and publishEvent then drops events.
     */
    private ApplicationEventPublisher eventPublisher;

    private IProjectAccessLevelService projectAccessLevelService;

    public CommitCreationService(IHistoryRepository historyRepository, IBranchRepository branchRepository,
            ICommitRepository commitRepository, IResourceStateRepository resourceStateRepository,
            IStateService stateService, IVersioningFactory versioningFactory,
            PlatformTransactionManager transactionManager, ObjectMapper objectMapper,
            IProjectAccessLevelService projectAccessLevelService, Clock clock,
            @Value("${perseus.versioning.branch-lock-timeout-ms:1000}") int branchLockTimeoutMs) {
        this.branchRepository = Objects.requireNonNull(branchRepository);
        this.commitRepository = Objects.requireNonNull(commitRepository);
        this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
        this.stateService = Objects.requireNonNull(stateService);
        this.versioningFactory = Objects.requireNonNull(versioningFactory);
        this.transactionManager = Objects.requireNonNull(transactionManager);
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.clock = Objects.requireNonNull(clock);
        this.branchLockTimeoutMs = branchLockTimeoutMs;
    }

    /**
     * Steps run in a fixed order: access check, Branch lookup, state saving outside the lock, then
     * delta computation and persistence under the Branch lock. The delta must be computed under
     * the lock so it compares against the latest Commit another thread may just have stored.
     */
    @PreAuthorize("isAuthenticated()")
    @Override
    @Transactional
    public IResult<ICommit> commit(IHistory history, CommitInput input) {
        // The access check runs before any Branch lookup or state saving, so whatever it does on
        // denial happens before anything is written.
        projectAccessLevelService.checkAccessLevel(history.getProjectId(), "WRITE");

        IResult<IBranch> branchResult = getBranchForCommitInput(history, input);

        // The only other result of getBranchForCommitInput is a Failure, whose message is copied
        // into the returned Failure in the else branch.
        if (branchResult instanceof Success) {
            IBranch branch = ((Success<IBranch>) branchResult).data();
            var transactionTemplate = new TransactionTemplate(this.transactionManager);
            // Create missing States in a new Transaction, outside of the scope of the
            // CommitCreationService's main Transaction.
            transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
            transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            // With REQUIRES_NEW, the saved states commit on their own. They stay stored even if
            // the Commit itself later fails, and other transactions can read them under
            // READ_COMMITTED. This runs before the lock is taken, so state saving never holds up
            // other commits on the Branch.
            transactionTemplate.execute(status -> this.createMissingStates(input));

            // Actually create the Commit.
            Lock lock = this.branchLocks.computeIfAbsent(input.getBranchId(), branchId -> new ReentrantLock(true));
            // Two commits on the same Branch get the same lock object because the key is the
            // input's Branch ID.
            try {
                // If tryLock times out and returns false, the whole block is skipped and control
                // reaches the "Could not acquire lock" Failure below. The lock is fair, so waiting
                // threads get it in arrival order.
                if (lock.tryLock(this.branchLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    try {
                        // The delta is computed against stored states, so it must run after the
                        // lock is held. Otherwise two concurrent commits could both diff against
                        // the same parent.
                        IResult<CommitInput> deltaInputResult = getCheckedDeltaInput(input);
                        // An invalid or empty delta returns before anything is persisted. The
                        // finally block still arranges the lock release.
                        if (deltaInputResult instanceof Failure fail) {
                            return new Failure(fail.message());
                        }
                        CommitInput deltaInput = ((Success<CommitInput>) deltaInputResult).data();
                        // The checked delta is stored, not the raw input. For a snapshot input,
                        // that means only added, changed and deleted URIs get resource states.
                        CommitAndStates cas = createCommitAndResourceStates(branch, deltaInput);

                        ICommit commit = cas.getCommit();
                        // The event carries the stored states mapped to VOs, with a null hash for
                        // deleted URIs. It also carries the original input, not the delta.
                        this.publishEvent(new CommitCreated(
                                CommitVO.forCommitId(commit.getId())
                                        .withCommitter(commit.getCommitter())
                                        .withMessage(commit.getMessage())
                                        .withStates(cas.getStates()
                                                .stream()
                                                .map(rs -> new ResourceStateVO(rs.getUri(), rs.getStateHash().orElse(null)))
                                                .toList())
                                        .build(),
                                history, this.clock, input));
                        return new Success<>(commit);
                    } finally {
                        // The lock is held until the surrounding Transaction commits or rolls back, so
                        // the next commit on this Branch sees this one's stored Commit and states; it is
                        // released before the after-commit listeners (back-links on friend servers) run.
                        if (TransactionSynchronizationManager.isSynchronizationActive()) {
                            // The synchronization is registered only after the lock was acquired,
                            // so unlock never runs on a lock this thread does not hold.
                            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                                @Override
                                public int getOrder() {
                                    // Highest precedence puts this unlock ahead of other
                                    // transaction synchronizations, such as the after-commit
                                    // listeners the comment above refers to.
                                    return Ordered.HIGHEST_PRECEDENCE;
                                }

                                @Override
                                public void afterCommit() {
                                    // After a successful commit, afterCompletion also runs with
                                    // STATUS_COMMITTED, and its check skips unlocking there. The
                                    // lock is therefore released exactly once.
                                    lock.unlock();
                                }

                                @Override
                                public void afterCompletion(int status) {
                                    // Covers rollback and unknown outcomes, so a failed
                                    // transaction never leaves the Branch locked.
                                    if (status != STATUS_COMMITTED) {
                                        lock.unlock();
                                    }
                                }
                            });
                        } else {
                            // Without an active transaction synchronization there is no commit to
                            // wait for, so the lock is released at once.
                            lock.unlock();
                        }
                    }
                }
            } catch (TransactionException | InterruptedException e) {
                // InterruptedException comes from the interrupted wait in tryLock. Both exception
                // types are turned into a Failure carrying the exception message.
                return new Failure(e.getMessage());
            }
            // Reached only when tryLock returned false within branchLockTimeoutMs.
            return new Failure(String.format("Could not acquire lock on Branch %s, please try again later",
                    input.getBranchId()));
        } else {
            return new Failure(((Failure) branchResult).message());
        }
    }

    /**
     * Collects the states carried by the input's resource states, skipping entries without a state
     * such as deletions, and saves them through the state service.
     */
    private List<? extends IState> createMissingStates(CommitInput input) {
        List<? extends IState> statesToStore = input.getResourceStates()
                .values()
                .stream()
                .filter(fos -> fos.getState().isPresent())
                .map(fos -> fos.getState().get())
                .toList();
        // A short-circuit to avoid a useless request when there is nothing to store.
        if (statesToStore.isEmpty()) {
            return statesToStore;
        }
        // The list of saved states is returned as the transaction callback's result.
        return this.stateService.saveStates(statesToStore);
    }

    /**
     * Persists the Commit first and then its resource states, so each resource state built by the
     * factory refers to a Commit that has already been saved.
     */
    private CommitAndStates createCommitAndResourceStates(IBranch branch, CommitInput input) {
        // Example: if the highest stored version on the Branch is 7, the new Commit gets version
        // 8.
        int version = commitRepository.getMaxCommitVersion(input.getBranchId()) + 1;

        // If the stored maximum is Integer.MAX_VALUE, adding 1 wraps to Integer.MIN_VALUE. The
        // negative check catches that overflow.
        if (version < 0) {
            throw new IllegalStateException("Maximum number of commits in a Branch exceeded");
        }

        // The merged commits are stored as a Jackson JSON tree built by the ObjectMapper from the
        // input's list.
        ICommit commit = versioningFactory.newCommit(branch, version, input.getMessage(),
                Optional.of(objectMapper.valueToTree(input.getMergedCommits())));

        commitRepository.save(commit);

        List<IResourceState> resourceStates = new ArrayList<>();

        // Every URI of the delta input gets a resource state, including deleted URIs whose state
        // hash is absent.
        for (FullResourceStateVO rsVO : input.getResourceStates().values()) {
            IResourceState resourceState = versioningFactory.newResourceState(commit, rsVO.getUri(),
                    rsVO.getStateHash());
            resourceStates.add(resourceState);
        }

        // The states returned by saveAll, not the unsaved ones, go into the result and on into the
        // event.
        List<IResourceState> resultResourceStates = resourceStateRepository.saveAll(resourceStates);

        return new CommitAndStates(commit, resultResourceStates);
    }

    /**
     * Latest resource state per URI on the Branch, keeping only those with a hash, so deleted URIs
     * are left out. The TreeMap sorts by URI, which the merge walks in the delta methods depend
     * on.
     */
    private SortedMap<String, IResourceState> getFullModelState(UUID branchId) {
        List<IResourceState> resourceStates = resourceStateRepository.findLatestByBranch(branchId);
        TreeMap<String, IResourceState> result = new TreeMap<>();
        // If two states come back with the same URI, the later one in the list replaces the
        // earlier one in the map.
        resourceStates.stream().filter(os -> os.getStateHash().isPresent()).forEach(os -> result.put(os.getUri(), os));
        return result;
    }

    /**
     * Same as getFullModelState but limited to the given URIs, so only the URIs named in a delta
     * input are read from the repository.
     */
    private SortedMap<String, IResourceState> getPartialModelState(UUID branchId, Collection<String> uris) {
        List<IResourceState> resourceStates = resourceStateRepository.findLatestByBranch(branchId, uris);
        TreeMap<String, IResourceState> result = new TreeMap<>();
        resourceStates.stream().filter(os -> os.getStateHash().isPresent()).forEach(os -> result.put(os.getUri(), os));
        return result;
    }

    /**
     * Returns the input "checked" for being the delta between the latest Commit for this Branch and
     * the new model state, or an IResult.Failure if the given "delta" isn't a valid delta or contains
     * no actual changes to report.
     */
    private IResult<CommitInput> getCheckedDeltaInput(CommitInput input) {
        // A delta input is rejected as empty before any comparison. A snapshot input is checked
        // for emptiness only after the delta has been computed from it.
        if (input.isDelta()) {
            if (input.isEmpty()) {
                return new Failure("Empty Commits are not allowed");
            }
            return this.computeDeltaFromDelta(input);
        } else {
            return this.computeDeltaFromNonDelta(input);
        }
    }

    /**
     * Returns the same input if the given delta was valid, or an IResult.Failure if it is invalid.
     */
    private IResult<CommitInput> computeDeltaFromDelta(CommitInput input) {
        // Only URIs named in the delta are loaded, so the walk below compares each given state
        // with the latest stored state for that same URI.
        SortedMap<String, IResourceState> previousModelState = this.getPartialModelState(input.getBranchId(),
                input.getResourceStates().keySet());
        SortedMap<String, FullResourceStateVO> newModelState = new TreeMap<>(input.getResourceStates());

        Iterator<Entry<String, IResourceState>> previousEntries = previousModelState.entrySet().iterator();
        Iterator<Entry<String, FullResourceStateVO>> newEntries = newModelState.entrySet().iterator();

        Entry<String, IResourceState> previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
        Entry<String, FullResourceStateVO> newEntry = newEntries.hasNext() ? newEntries.next() : null;
        // Merge walk over both URI-sorted maps. The loop ends as soon as either side runs out, so
        // leftover entries on either side are accepted without checks.
        while (previousEntry != null && newEntry != null) {
            if (newEntry.getKey().compareTo(previousEntry.getKey()) < 0) {
                newEntry = newEntries.hasNext() ? newEntries.next() : null;
            } else if (newEntry.getKey().equals(previousEntry.getKey())) {
                // A URI whose new hash equals its latest stored hash is no change, and that makes
                // the whole delta invalid. Example: stored {a:h1}, input {a:h1, b:h2} fails, while
                // input {a:h2} passes.
                if (newEntry.getValue().getStateHash().equals(previousEntry.getValue().getStateHash())) {
                    return new Failure("The given delta input is invalid for a commit.");
                }
                previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
                newEntry = newEntries.hasNext() ? newEntries.next() : null;
            } else {
                // The current state is greater: there were no changes, ignore it.
                previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
            }
        }
        // The input is returned unchanged. Entries that have no previous counterpart, such as new
        // URIs, pass the check.
        return new Success<>(input);
    }

    /**
     * Builds a delta from a full model snapshot: added or changed URIs keep their new state, and
     * URIs missing from the snapshot get a null state, which marks a deletion. Example: previous
     * {a:h1, b:h2}, new {b:h3, c:h4} gives a:null, b:h3, c:h4. The snapshot is full for the models
     * it holds only (URIs "model id/..."): the URIs of the Branch's other models keep their states.
     */
    private IResult<CommitInput> computeDeltaFromNonDelta(CommitInput input) {
        // The result keeps the input's ID, Branch, committer and message, records the input as its
        // cause, and is marked as a delta.
        var builder = CommitInput.forId(input.id())
                .withCausedBy(input)
                .withBranchId(input.getBranchId())
                .withDelta(true)
                .withCommitter(input.getCommitter())
                .withMessage(input.getMessage());

        // The previous state is read from the whole Branch and then narrowed to the models present
        // in the snapshot.
        SortedMap<String, IResourceState> previousModelState = this.getFullModelState(input.getBranchId());
        // The model key is the text before the first "/". Example: "m1/a.xml" gives "m1", and a
        // URI without "/" is its own key.
        Set<String> models = input.getResourceStates().keySet().stream().map(uri -> uri.split("/", 2)[0]).collect(Collectors.toSet());
        // Example: snapshot URIs only under "m1" keep "m1/x" in the previous state but drop
        // "m2/y", so "m2/y" is not reported as deleted.
        previousModelState.keySet().removeIf(uri -> !models.contains(uri.split("/", 2)[0]));
        SortedMap<String, FullResourceStateVO> newModelState = new TreeMap<>(input.getResourceStates());

        Iterator<Entry<String, IResourceState>> previousEntries = previousModelState.entrySet().iterator();
        Iterator<Entry<String, FullResourceStateVO>> newEntries = newModelState.entrySet().iterator();

        Entry<String, IResourceState> previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
        Entry<String, FullResourceStateVO> newEntry = newEntries.hasNext() ? newEntries.next() : null;
        // Both maps are sorted by URI. A smaller new key means an addition, equal keys are
        // compared by hash, and a smaller previous key means a deletion.
        while (previousEntry != null && newEntry != null) {
            if (newEntry.getKey().compareTo(previousEntry.getKey()) < 0) {
                // A URI which didn't appear in previous state was added
                builder.withResourceState(newEntry.getValue());
                newEntry = newEntries.hasNext() ? newEntries.next() : null;
            } else if (newEntry.getKey().equals(previousEntry.getKey())) {
                if (!newEntry.getValue().getStateHash().equals(previousEntry.getValue().getStateHash())) {
                    builder.withResourceState(newEntry.getValue());
                }
                previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
                newEntry = newEntries.hasNext() ? newEntries.next() : null;

            } else {
                // A URI which appeared in previous state was removed.
                builder.withResourceState(new FullResourceStateVO(previousEntry.getKey(), null));
                previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
            }
        }
        // Stored URIs left after the new side ran out are all missing from the snapshot, so each
        // is marked deleted.
        while (previousEntry != null) {
            builder.withResourceState(new FullResourceStateVO(previousEntry.getKey(), null));
            previousEntry = previousEntries.hasNext() ? previousEntries.next() : null;
        }
        // Snapshot URIs left after the previous side ran out are all new, so each is added as is.
        while (newEntry != null) {
            builder.withResourceState(newEntry.getValue());
            newEntry = newEntries.hasNext() ? newEntries.next() : null;
        }
        CommitInput deltaInput = builder.build();
        // A snapshot identical to the stored state of its models yields no entries and is
        // rejected.
        if (deltaInput.isEmpty()) {
            return new Failure("Empty Commits are not allowed");
        }
        return new Success<>(deltaInput);
    }

    /**
     * Branch checks run in order: the Branch must exist, must not be archived, and must belong to
     * the given History. The first check that fails decides the message.
     */
    private IResult<IBranch> getBranchForCommitInput(IHistory history, CommitInput input) {
        return this.branchRepository.findById(input.getBranchId()).map(branch -> {
            if (branch.isArchived()) {
                return new Failure(String
                        .format("Invalid create commit input: The referred Branch '%s' is archived.", branch.getTitle()));
            } else if (!history.getId().equals(branch.getHistoryId())) {
                return new Failure(String.format(
                        "Invalid create commit input: The referred Branch '%s' does not belong to the given History.",
                        branch.getTitle()));
            } else {
                return new Success<IBranch>(branch);
            }
        }).orElseGet(() -> new Failure("Invalid create commit input: The referred Branch does not exist."));
    }



    /**
     * Sends the given event if the event publisher is not null. If the event publisher is null, the
     * event is ignored.
     * 
     * @param evt
     *            The event to publish
     */
    private void publishEvent(ApplicationEvent evt) {
        // Spring sets the publisher through setApplicationEventPublisher. If it is null, the event
        // is silently dropped.
        if (this.eventPublisher != null) {
            this.eventPublisher.publishEvent(evt);
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher anEventPublisher) throws BeansException {
        this.eventPublisher = anEventPublisher;
    }


}
