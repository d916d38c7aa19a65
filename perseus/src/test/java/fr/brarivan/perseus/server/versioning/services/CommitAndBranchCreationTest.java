/*
 * Tests CommitCreationService and BranchCreationService against mocked repositories, a real
 * VersioningFactory and a mocked event publisher. setUp builds a history whose Master branch has
 * version 2 as its latest commit. It also makes every list passed to
 * resourceStateRepository.saveAll land in the saved list, which the tests read to see what a
 * commit or fork wrote. Each test drives one service call, then checks whether the result is a
 * Success or a Failure, which states were saved, and whether a save or an event happened.
 */
package fr.brarivan.perseus.server.versioning.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyCollection;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.api.CommitInput;
import fr.brarivan.perseus.server.versioning.api.CreateBranchInput;
import fr.brarivan.perseus.server.versioning.api.FullResourceStateVO;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.api.IStateService;
import fr.brarivan.perseus.server.versioning.events.BranchCreated;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;
import fr.brarivan.perseus.server.versioning.infra.entities.Branch;
import fr.brarivan.perseus.server.versioning.infra.entities.VersioningFactory;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The rules commits and branches are created by: a snapshot is turned into the delta from the branch's latest states
 * of its models (changes and deletions only, the other models untouched), a commit without change is refused, and only
 * an open branch of the history takes commits; a fork starts from a commit that exists.
 */
class CommitAndBranchCreationTest {

	/**
	 * The factory's supplier returns this id, and input() uses it as the committer of every
	 * commit.
	 */
	private final UUID account = UUID.randomUUID();

	/**
	 * A real factory, so the ids, commit ids and state hashes built here match those the services
	 * build from the same inputs.
	 */
	private final VersioningFactory factory = new VersioningFactory(Clock.systemUTC(), () -> this.account);

	private final IBranchRepository branchRepository = mock(IBranchRepository.class);

	private final ICommitRepository commitRepository = mock(ICommitRepository.class);

	private final IResourceStateRepository resourceStateRepository = mock(IResourceStateRepository.class);

	private final IStateService stateService = mock(IStateService.class);

	private final ApplicationEventPublisher events = mock(ApplicationEventPublisher.class);

	/**
	 * Receives, in call order, every state passed to saveAll. JUnit makes a new instance for each
	 * test method by default, so it starts empty in each test.
	 */
	private final List<IResourceState> saved = new ArrayList<>();

	private IHistory history;

	private IBranch master;

	/**
	 * Version 2 on Master, the same number getMaxCommitVersion returns, so it stands as the
	 * branch's latest commit.
	 */
	private ICommit previousCommit;

	private CommitCreationService commitService;

	@BeforeEach
	void setUp() {
		this.history = this.factory.newHistory("project");
		this.master = this.factory.newRootBranch(this.history, "Master");
		this.previousCommit = this.factory.newCommit(this.master, 2, "previous", Optional.empty());
		when(this.branchRepository.findById(this.master.getId())).thenReturn(Optional.of(this.master));
		// With the maximum at 2, the service numbers the next commit 3, which
		// snapshotCommitKeepsChangesAndDeletionsOnly asserts.
		when(this.commitRepository.getMaxCommitVersion(this.master.getId())).thenReturn(2);
		// Records the states and returns them unchanged, so the service gets back exactly what it
		// saved.
		when(this.resourceStateRepository.saveAll(anyList())).thenAnswer(inv -> {
			this.saved.addAll(inv.getArgument(0));
			return inv.getArgument(0);
		});
		// The history repository, transaction manager and access level service are bare mocks, so
		// any call on them gets Mockito defaults.
		this.commitService = new CommitCreationService(mock(IHistoryRepository.class), this.branchRepository,
				this.commitRepository, this.resourceStateRepository, this.stateService, this.factory,
				mock(PlatformTransactionManager.class), new ObjectMapper(), mock(IProjectAccessLevelService.class),
				Clock.systemUTC(), 1000);
		// Without this mock, the CommitCreated checks would have no publisher to verify.
		this.commitService.setApplicationEventPublisher(this.events);
	}

	private FullResourceStateVO state(String uri, String content) {
		// The hash comes from the content bytes, so building the same URI and content twice gives
		// equal hashes. The assertion on "1/i/b" depends on this.
		return new FullResourceStateVO(uri, this.factory.newState(content.getBytes(), "intrinsic"));
	}

	private IResourceState previous(FullResourceStateVO state) {
		// Gives the state a URI had as of previousCommit, used to stub what the branch already
		// holds.
		return this.factory.newResourceState(this.previousCommit, state.getUri(), state.getStateHash());
	}

	/**
	 * With delta false the listed states are a full snapshot; with true they are the changes
	 * alone. Each call gets fresh input and cause ids.
	 */
	private CommitInput input(UUID branchId, boolean delta, FullResourceStateVO... states) {
		CommitInput.Builder builder = CommitInput.forId(UUID.randomUUID()).withCausedBy(UUID::randomUUID)
				.withBranchId(branchId).withDelta(delta).withCommitter(this.account).withMessage("publish");
		for (FullResourceStateVO state : states) {
			builder.withResourceState(state);
		}
		return builder.build();
	}

	@Test
	void snapshotCommitKeepsChangesAndDeletionsOnly() {
		// Master holds 1/i/a, 1/i/b and 2/i/a. The snapshot changes b to B2, adds c and omits a,
		// and names nothing under the 2 prefix.
		when(this.resourceStateRepository.findLatestByBranch(this.master.getId()))
				.thenReturn(List.of(previous(state("1/i/a", "A")), previous(state("1/i/b", "B")), previous(state("2/i/a", "A"))));

		IResult<ICommit> result = this.commitService.commit(this.history,
				input(this.master.getId(), false, state("1/i/b", "B2"), state("1/i/c", "C")));

		assertThat(result).isInstanceOf(Success.class);
		// The branch's maximum version, 2, plus one.
		assertThat(((Success<ICommit>) result).data().getId()).isEqualTo(new CommitID(this.master.getId(), 3));
		// toMap throws on a repeated URI, so this also checks that each URI is saved once.
		Map<String, Optional<String>> byUri = this.saved.stream()
				.collect(Collectors.toMap(IResourceState::getUri, IResourceState::getStateHash));
		// 2/i/a is absent because the snapshot named no URI under its prefix, and it was left
		// untouched.
		assertThat(byUri).containsOnlyKeys("1/i/a", "1/i/b", "1/i/c");
		// An empty hash records the deletion of 1/i/a, which the snapshot left out.
		assertThat(byUri.get("1/i/a")).isEmpty();
		assertThat(byUri.get("1/i/b")).isEqualTo(state("1/i/b", "B2").getStateHash());
		verify(this.events).publishEvent(any(CommitCreated.class));
	}

	@Test
	void commitsWithoutChangeAreRefused() {
		FullResourceStateVO a = state("1/i/a", "A");
		when(this.resourceStateRepository.findLatestByBranch(this.master.getId())).thenReturn(List.of(previous(a)));
		// The delta path looks up the latest states for just the sent URIs, so it needs this
		// overload stubbed to see that a is unchanged.
		when(this.resourceStateRepository.findLatestByBranch(any(UUID.class), anyCollection()))
				.thenReturn(List.of(previous(a)));

		// Three inputs with nothing new: an identical snapshot, a delta repeating a's state, and
		// an empty delta.
		assertThat(this.commitService.commit(this.history, input(this.master.getId(), false, a)))
				.isInstanceOf(Failure.class);
		assertThat(this.commitService.commit(this.history, input(this.master.getId(), true, a)))
				.isInstanceOf(Failure.class);
		assertThat(this.commitService.commit(this.history, input(this.master.getId(), true)))
				.isInstanceOf(Failure.class);
		// No commit row is written for any refused input.
		verify(this.commitRepository, never()).save(any());
	}

	@Test
	void onlyOpenBranchesOfTheHistoryTakeCommits() {
		// The cast exposes setArchived, which IBranch does not offer.
		Branch archived = (Branch) this.factory.newRootBranch(this.history, "Old");
		archived.setArchived(true);
		// A branch of a different history; the service must refuse it even though findById finds
		// it.
		IBranch foreign = this.factory.newRootBranch(this.factory.newHistory("other"), "Master");
		when(this.branchRepository.findById(archived.getId())).thenReturn(Optional.of(archived));
		when(this.branchRepository.findById(foreign.getId())).thenReturn(Optional.of(foreign));

		// The random id gets Optional.empty from the mock's default answer, which stands for an
		// unknown branch.
		for (UUID branchId : List.of(archived.getId(), foreign.getId(), UUID.randomUUID())) {
			assertThat(this.commitService.commit(this.history, input(branchId, false, state("1/i/a", "A"))))
					.isInstanceOf(Failure.class);
		}
		// Each refusal happens before any commit is saved.
		verify(this.commitRepository, never()).save(any());
	}

	@Test
	void forkCopiesTheStatesOfAnExistingCommitOnly() {
		ICommitSearchService commitSearch = mock(ICommitSearchService.class);
		when(this.branchRepository.save(any())).thenAnswer(inv -> inv.getArgument(0));
		when(this.commitRepository.save(any())).thenAnswer(inv -> inv.getArgument(0));
		// Only previousCommit is found. Any other id returns Optional.empty by default, which
		// makes the second fork fail.
		when(commitSearch.findCommit(this.history, this.previousCommit.getId())).thenReturn(Optional.of(this.previousCommit));
		// The starting commit holds a live state for a and a deletion of 1/i/gone.
		when(this.resourceStateRepository.findByCommitId(this.previousCommit.getId()))
				.thenReturn(List.of(previous(state("1/i/a", "A")), this.factory.newResourceState(this.previousCommit, "1/i/gone", Optional.empty())));
		BranchCreationService branchService = new BranchCreationService(commitSearch, this.branchRepository,
				this.commitRepository, this.resourceStateRepository, this.factory, Clock.systemUTC(),
				mock(IProjectAccessLevelService.class));
		branchService.setApplicationEventPublisher(this.events);

		IResult<IBranch> fork = branchService.createBranch(this.history, CreateBranchInput.forId(UUID.randomUUID())
				.withCausedBy(UUID::randomUUID).withTitle("Fork").withStartingPoint(this.previousCommit.getId()).build());
		// The starting point is a commit id no search stub knows.
		IResult<IBranch> missing = branchService.createBranch(this.history, CreateBranchInput.forId(UUID.randomUUID())
				.withCausedBy(UUID::randomUUID).withTitle("Fork2").withStartingPoint(new CommitID(UUID.randomUUID(), 1)).build());

		assertThat(fork).isInstanceOf(Success.class);
		assertThat(((Success<IBranch>) fork).data().getHistoryId()).isEqualTo(this.history.getId());
		// The deletion of 1/i/gone is not carried over; only the live state is copied.
		assertThat(this.saved).extracting(IResourceState::getUri).containsExactly("1/i/a");
		// Copied states belong to version 0 of the new branch, which is keyed by the fork's own
		// id.
		assertThat(this.saved.get(0).getCommitId()).isEqualTo(new CommitID(((Success<IBranch>) fork).data().getId(), 0));
		assertThat(missing).isInstanceOf(Failure.class);
		// Published once, for the successful fork only.
		verify(this.events).publishEvent(any(BranchCreated.class));
	}

	@Test
	void forkKeepsTheStatesInheritedFromEarlierCommits() {
		ICommitSearchService commitSearch = mock(ICommitSearchService.class);
		when(this.branchRepository.save(any())).thenAnswer(inv -> inv.getArgument(0));
		when(this.commitRepository.save(any())).thenAnswer(inv -> inv.getArgument(0));
		when(commitSearch.findCommit(this.history, this.previousCommit.getId())).thenReturn(Optional.of(this.previousCommit));
		// version 1 wrote "b" and "gone"; version 2, the starting point, changed "a" and deleted "gone"
		ICommit first = this.factory.newCommit(this.master, 1, "first", Optional.empty());
		// Version 1 holds b and gone, both live.
		when(this.resourceStateRepository.findByCommitId(first.getId())).thenReturn(List.of(
				this.factory.newResourceState(first, "1/i/b", state("1/i/b", "B").getStateHash()),
				this.factory.newResourceState(first, "1/i/gone", state("1/i/gone", "G").getStateHash())));
		// Version 2 changes a and deletes gone, so gone's older state from version 1 must stay
		// hidden.
		when(this.resourceStateRepository.findByCommitId(this.previousCommit.getId()))
				.thenReturn(List.of(previous(state("1/i/a", "A")), this.factory.newResourceState(this.previousCommit, "1/i/gone", Optional.empty())));
		BranchCreationService branchService = new BranchCreationService(commitSearch, this.branchRepository,
				this.commitRepository, this.resourceStateRepository, this.factory, Clock.systemUTC(),
				mock(IProjectAccessLevelService.class));

		IResult<IBranch> fork = branchService.createBranch(this.history, CreateBranchInput.forId(UUID.randomUUID())
				.withCausedBy(UUID::randomUUID).withTitle("Fork").withStartingPoint(this.previousCommit.getId()).build());

		assertThat(fork).isInstanceOf(Success.class);
		// a comes from version 2 and b is inherited from version 1, while gone stays out, deleted
		// by the later commit.
		assertThat(this.saved).extracting(IResourceState::getUri).containsExactly("1/i/a", "1/i/b");
		// The inherited state keeps the hash it had in version 1.
		assertThat(this.saved.get(1).getStateHash()).isEqualTo(state("1/i/b", "B").getStateHash());
	}

}
