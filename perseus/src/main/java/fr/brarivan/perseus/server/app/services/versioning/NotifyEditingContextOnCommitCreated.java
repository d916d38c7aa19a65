/*
 * Turns CommitCreated events into NewCommitInput mutations for the editing context affected by the
 * commit. The event's cause is a commit input, and that input's own cause selects the target. For
 * a model save, the project's editing context is looked up. For an OSLC links input, the context
 * it names is used directly. The commit input itself becomes the cause of the dispatched input.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import fr.brarivan.perseus.server.oslc.api.IModelOslcLinksInput;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.api.CommitInput;
import fr.brarivan.perseus.server.versioning.events.CommitCreated;

import java.util.Objects;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class NotifyEditingContextOnCommitCreated {

	private static final Logger LOG = LoggerFactory.getLogger(NotifyEditingContextOnCommitCreated.class);

	private final IEditingContextDispatcher editingContextDispatcher;

	private final IProjectEditingContextService projectEditingContextService;

	public NotifyEditingContextOnCommitCreated(IEditingContextDispatcher editingContextDispatcher,
			IProjectEditingContextService projectEditingContextService) {
		this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
	}

	/**
	 * With default settings Spring runs this only after the publishing transaction commits, and
	 * skips it entirely when the event is published outside a transaction.
	 */
	@TransactionalEventListener
	public void onNewCommit(CommitCreated event) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Received CommitCreated %s", event));
		}
		CommitID commitID = event.getCommit().getCommitId();
		// The event's cause is assumed to be a CommitInput; the cause of that input
		// decides where to notify.
		CommitInput input = (CommitInput) event.causedBy();
		ICause cause = input.causedBy();
		String projectId = null;
		if ((Object) cause instanceof ModelSaveInput modelSaveInput) {
			projectId = modelSaveInput.modelUpdate().getProjectId();
			// When the project has no editing context, the Optional is empty and nothing is
			// dispatched.
			projectEditingContextService.getEditingContextId(projectId).ifPresent(editingContextId -> {
				editingContextDispatcher.dispatchMutation(editingContextId, new NewCommitInput(commitID, input));
			});
		} else if (cause instanceof IModelOslcLinksInput oslcInput) {
			// No project lookup is needed here; a cause of any other type matches neither branch,
			// and no notification is sent.
			editingContextDispatcher.dispatchMutation(oslcInput.editingContextId(), new NewCommitInput(commitID, input));
		}
	}

}
