/*
 * Once the publishing transaction commits, sends the event's input as a mutation to the project's
 * editing context; when the project has no editing context id, nothing is dispatched.
 */
package fr.brarivan.perseus.server.services;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class TriggerMutationsOnModelPublishSuccess {

	@Autowired
	private IEditingContextDispatcher editingContextDispatcher;

	@Autowired
	private IProjectEditingContextService projectEditingContextService;

	/**
	 * Spring runs a transactional event listener after commit by default, so a rolled-back
	 * publication dispatches no mutation.
	 */
	@TransactionalEventListener
	public void onPublicationSuccess(ModelDataUpdatedForPublish event) {
		// Dispatch the publication input to the project's editing context, if any
		projectEditingContextService.getEditingContextId(event.getProjectId()).ifPresent(
				editingContextId -> editingContextDispatcher.dispatchMutation(editingContextId, event.getInput()));
	}

}
