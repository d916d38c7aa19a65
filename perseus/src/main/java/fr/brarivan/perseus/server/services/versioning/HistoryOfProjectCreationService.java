/*
 * Creates a project's version history and its first "Master" branch in one transaction. The
 * history is created first because the branch is created on it; a failure from either service
 * becomes an IllegalStateException, which makes Spring roll the transaction back.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.services.api.model.versioning.IHistoryOfProjectCreationService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.CreateBranchInput;
import fr.brarivan.perseus.server.versioning.api.IBranchCreationService;
import fr.brarivan.perseus.server.versioning.api.IHistoryCreationService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the service in charge of creating the history of a project.
 */
@Service
public class HistoryOfProjectCreationService implements IHistoryOfProjectCreationService {

	private final IHistoryCreationService historyCreationService;

	private final IBranchCreationService branchCreationService;

	public HistoryOfProjectCreationService(
			IHistoryCreationService historyCreationService,
			IBranchCreationService branchCreationService) {
		this.historyCreationService = Objects.requireNonNull(historyCreationService);
		this.branchCreationService = Objects.requireNonNull(branchCreationService);
	}

	@Override
	@Transactional
	public IHistory createProjectHistory(String projectId, ICause cause) {
		IResult<? extends IHistory> historyResult = this.historyCreationService.createHistory(projectId);
		if (historyResult instanceof Failure<?> failure) {
			// Throwing here stops before any branch is created.
			throw new IllegalStateException(failure.message());
		}
		// Any result that is not a Failure is taken to be a Success.
		IHistory history = ((Success<? extends IHistory>) historyResult).data();
		// Each call gives the branch a fresh random identifier and links it to the cause of the
		// project creation.
		CreateBranchInput branchInput = CreateBranchInput.forId(UUID.randomUUID()).withTitle("Master").withCausedBy(cause)
				.build();
		IResult<? extends IBranch> branchResult = this.branchCreationService.createBranch(history, branchInput);
		if (branchResult instanceof Failure<?> branchFailure) {
			// This failure comes after the history was created, so the rollback undoes that
			// history too.
			throw new IllegalStateException(branchFailure.message());
		}
		// The new branch itself is not returned; callers get only the history.
		return history;
	}
}
