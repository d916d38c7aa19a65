/*
 * Listens for model-publish events and records the published model update as a commit on the
 * project's Master branch. From each event it reads the project and model ids and looks up the
 * project's history, creating it from the event input when absent. It then finds the Master branch
 * and passes the update, the model's active external resources, the branch and the input to the
 * commit service. A failed commit result is raised as an IllegalStateException.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.services.api.model.versioning.IHistoryOfProjectCreationService;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelCommitCreationService;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.api.IBranchSearchService;
import fr.brarivan.perseus.server.versioning.api.IHistorySearchService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Record the published changes within a commit.
 * 
 */
@Component
public class TriggerCommitOnModelPublish implements ApplicationListener<ModelDataUpdatedForPublish> {

	private final IModelCommitCreationService modelCommitCreationService;

	private final IBranchSearchService branchSearchService;

	private final IHistorySearchService historySearchService;

	private final IHistoryOfProjectCreationService historyOfProjectCreationService;

	private final IMOExtResourceRepository moExtResourceRepository;

	/**
	 * All five collaborators are mandatory; a null argument fails construction through
	 * Objects.requireNonNull.
	 */
	public TriggerCommitOnModelPublish(IModelCommitCreationService modelCommitCreationService,
			IBranchSearchService branchSearchService,
			IHistorySearchService historySearchService,
			IHistoryOfProjectCreationService historyOfProjectCreationService,
			IMOExtResourceRepository moExtResourceRepository) {
		this.modelCommitCreationService = Objects.requireNonNull(modelCommitCreationService);
		this.branchSearchService = Objects.requireNonNull(branchSearchService);
		this.historySearchService = Objects.requireNonNull(historySearchService);
		this.historyOfProjectCreationService = Objects.requireNonNull(historyOfProjectCreationService);
		this.moExtResourceRepository = Objects.requireNonNull(moExtResourceRepository);
	}

	@Override
	public void onApplicationEvent(ModelDataUpdatedForPublish event) {
		ModelSaveInput input = event.getInput();
		ModelUpdateDTO modelUpdate = input.modelUpdate();
		String projectId = modelUpdate.getProjectId();
		long modelId = modelUpdate.getModelDTO().getId();

		// A missing history is created from the same input, so the first publish of a project also
		// sets up its history.
		IHistory history = historySearchService.findHistoryByProjectId(projectId).map(IHistory.class::cast)
				.orElseGet(() -> this.historyOfProjectCreationService.createProjectHistory(projectId, event.getInput()));
		// Takes the first branch titled Master and assumes at least one exists; an empty list
		// makes get(0) throw.
		IBranch masterBranch = this.branchSearchService.findBranchesByTitle(history, "Master").get(0);
		// Only the external resources that the repository finds active for this model go into the
		// commit.
		IResult<? extends ICommit> result = this.modelCommitCreationService.commitModelUpdate(
				modelUpdate, //
				this.moExtResourceRepository.findActiveFromModel(modelId), //
				masterBranch, //
				event.getInput());
		
		// Success passes silently; only a Failure is checked, and its message is carried into the
		// exception.
		if (result instanceof Failure<?> fail) {
			throw new IllegalStateException("Commit of publication data model changes failed: " + fail.message());
		}
	}

}
