/*
 * Creates a versioning history for a model in a single transaction. It asks the history service
 * for a new history in the project, adds a branch titled "Master" to it that is recorded as caused
 * by the given cause, and then saves a record linking the model id to the new history id. A
 * failure from either service is turned into an IllegalStateException. Spring rolls back on such
 * runtime exceptions, so no partial link record is kept.
 */
package fr.brarivan.perseus.server.services.versioning;

import fr.brarivan.perseus.server.IModelHistory;
import fr.brarivan.perseus.server.IPerseusFactory;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;
import fr.brarivan.perseus.server.services.api.model.versioning.IHistoryOfModelCreationService;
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

@Service
public class HistoryOfModelCreationService implements IHistoryOfModelCreationService {

	private final IHistoryCreationService historyCreationService;

	private final IBranchCreationService branchCreationService;

	private final IModelHistoryRepository modelHistoryRepository;

	private final IPerseusFactory perseusFactory;

	public HistoryOfModelCreationService(IHistoryCreationService historyCreationService,
			IBranchCreationService branchCreationService, IModelHistoryRepository modelHistoryRepository,
			IPerseusFactory perseusFactory, ICurrentAccountService currentAccountService) {
		this.historyCreationService = Objects.requireNonNull(historyCreationService);
		this.branchCreationService = Objects.requireNonNull(branchCreationService);
		this.modelHistoryRepository = Objects.requireNonNull(modelHistoryRepository);
		this.perseusFactory = Objects.requireNonNull(perseusFactory);
	}

	@Override
	@Transactional
	public IHistory createModelHistory(String projectId, long modelId, ICause cause) {
		IResult<? extends IHistory> result = this.historyCreationService.createHistory(projectId);
		if (result instanceof Failure<?> failure) {
			throw new IllegalStateException(failure.message());
		}
		// Once the Failure check has passed, the result is taken to be a Success, and its data is
		// the new history used in every later step.
		IHistory history = ((Success<? extends IHistory>) result).data();

		// A fresh random UUID is used for the branch id, so each call creates a distinct branch
		// even though the title is always "Master".
		CreateBranchInput branchCreationInput = CreateBranchInput.forId(UUID.randomUUID()).withTitle("Master")
				.withCausedBy(cause).build();
		IResult<? extends IBranch> branchCreationResult = this.branchCreationService.createBranch(history,
				branchCreationInput);
		// Only failure of the branch result is checked; the created branch itself is not used
		// further.
		if (branchCreationResult instanceof Failure<?> bFailure) {
			throw new IllegalStateException(bFailure.message());
		}
		
		// The model-to-history link is saved last, so it is written only after both the history
		// and its branch were created.
		IModelHistory newModelHistory = this.perseusFactory.newModelHistory();
		newModelHistory.setModelId(modelId);
		newModelHistory.setHistoryId(history.getId());
		this.modelHistoryRepository.save(newModelHistory);
		return history;
	}

}
