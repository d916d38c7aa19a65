/*
 * Creates a branch in a history, either as an empty root branch or as a fork of an existing
 * commit, and announces it with a BranchCreated event. A fork is built in one transaction. The
 * branch is saved, a version 0 commit is saved on it, and the model state as of the source commit
 * is rebuilt from that commit's branch. That state is then copied onto the new commit as fresh
 * resource states. Any exception in those steps marks the transaction rollback-only and comes back
 * as a Failure, so no partial fork is kept.
 */
package fr.brarivan.perseus.server.versioning.services;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.BranchVO;
import fr.brarivan.perseus.server.versioning.api.CreateBranchInput;
import fr.brarivan.perseus.server.versioning.api.IBranchCreationService;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.events.BranchCreated;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class BranchCreationService implements IBranchCreationService, ApplicationEventPublisherAware {

	private final ICommitSearchService commitSearchService;

	private final IBranchRepository branchRepository;
	
	private final ICommitRepository commitRepository;
	
	private final IResourceStateRepository resourceStateRepository;
	
	private final IVersioningFactory versioningFactory;

	private final Clock clock;
	
	private ApplicationEventPublisher eventPublisher;

	private final IProjectAccessLevelService projectAccessLevelService;
	
	public BranchCreationService(ICommitSearchService commitSearchService, IBranchRepository branchRepository, ICommitRepository commitRepository, IResourceStateRepository resourceStateRepository, IVersioningFactory versioningFactory, Clock clock, IProjectAccessLevelService projectAccessLevelService) {
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.branchRepository = Objects.requireNonNull(branchRepository);
		this.commitRepository = Objects.requireNonNull(commitRepository);
		this.resourceStateRepository = Objects.requireNonNull(resourceStateRepository);
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.clock = Objects.requireNonNull(clock);
		this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	@Transactional
	public IResult<IBranch> createBranch(IHistory history, CreateBranchInput input) {
		// Write level on the project is checked first, for both the fork and the root case.
		this.projectAccessLevelService.checkAccessLevel(history.getProjectId(), "WRITE");
		IResult<IBranch> branchResult = null;
		
		// With a starting point, the branch forks that commit; without one, it becomes a root
		// branch and no commit or resource state is created.
		if (input.getStartingPoint().isPresent()) {
			CommitID commitId = input.getStartingPoint().get();
			// An unknown commit, or one the lookup does not return for this history, yields the
			// Failure in orElseGet, and nothing is saved.
			Optional<ICommit> result = this.commitSearchService.findCommit(history, commitId);
			branchResult = result.map(value -> {
				try {
					IBranch branch = this.versioningFactory.newForkBranch(history, input.getTitle(), value);
					
					// We need an initial commit on the new branch
					IBranch branchFinal = this.branchRepository.save(branch);
					// The saved branch, not the one the factory built, is passed on, so the fork
					// commit refers to the stored branch at version 0.
					ICommit newCommit = this.versioningFactory.newCommit(branchFinal, 0, "Fork Commit", Optional.empty());
					ICommit commit = this.commitRepository.save(newCommit);
					
					// We need to "transpose" the resource states on the new branch. We will create new ResourceState in this case.
					SortedMap<String, IResourceState> existingResourceStates = getFullModelState(commitId);
					// Each copy keeps the source URI and hash but belongs to the new fork commit,
					// and states without a hash are left out.
					List<IResourceState> newResourceStates = existingResourceStates.values().stream()
					.filter(rs -> rs.getStateHash().isPresent())
					.map(rs -> this.versioningFactory.newResourceState(commit, rs.getUri(), rs.getStateHash()))
					.toList();
					
					this.resourceStateRepository.saveAll(newResourceStates);
					
					return new Success<>(branchFinal);
				} catch (DuplicateKeyException e) {
					// The exception is caught here instead of being rethrown, so the transaction
					// would otherwise commit. Marking it rollback-only undoes the branch, commit
					// and states already saved.
					TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
					return new Failure<IBranch>(String.format("A branch with name '%s' already exists.", input.getTitle()));
				} catch (Exception e) {
					// The same rollback applies to any other exception, and the Failure carries
					// only the exception message.
					TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
					return new Failure<IBranch>(e.getMessage());
				}
			}).orElseGet(() -> new Failure<>("The given commit ID does not exist or is not accessible by the current user."));
		} else {
			// A root branch is saved without any commit. A save error here is not caught, so it
			// propagates out of the method.
			IBranch branch = this.versioningFactory.newRootBranch(history, input.getTitle());
			IBranch result = this.branchRepository.save(branch);
			branchResult = new Success<>(result);
		}
		
		if (branchResult instanceof Success<IBranch> success) {
			// Published only on Success, from within the transaction, with a value object built
			// from the saved branch.
			publishEvent(new BranchCreated(BranchVO.forBranch(success.data()).build(), this, this.clock));
		}
		return branchResult;
	}
	
	/**
	 * Builds the model state as of the given commit, keyed and sorted by URI.
	 */
	private SortedMap<String, IResourceState> getFullModelState(CommitID commitId) {
		
		// The states written by the commits of its branch up to the given one are read in version
		// order, so a resource left unchanged by that commit keeps the state an earlier one gave it.
		List<IResourceState> rss = new ArrayList<>();
		// Runs one repository query per version. Forking commit version 3 reads versions 0, 1, 2
		// and 3 of the source branch, four queries in all, so the number of queries grows with the
		// commit's version.
		for (int version = 0; version <= commitId.getVersion(); version++) {
			rss.addAll(this.resourceStateRepository.findByCommitId(new CommitID(commitId.getBranchId(), version)));
		}
		
		// A TreeMap keeps the entries sorted by URI, so the copies are built in URI order.
		TreeMap<String, IResourceState> result = new TreeMap<>();
		
		// A later state replaces an earlier one, and a state without a hash (a deletion) removes it.
		rss.stream()
			.forEach(rs -> rs.getStateHash().ifPresentOrElse(hash -> result.put(rs.getUri(), rs), () -> result.remove(rs.getUri())));
		
		// Example: if a.xml has hash h1 at version 0, h2 at version 1 and no hash at version 2,
		// the map ends with no entry for a.xml. If the loop stopped at version 1, a.xml would map
		// to the h2 state instead.
		return result;
	}
	
    private void publishEvent(ApplicationEvent evt) {
        if (eventPublisher != null) {
          eventPublisher.publishEvent(evt);
        }
    }

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher anEventPublisher) throws BeansException {
		this.eventPublisher = anEventPublisher;
	}

}
