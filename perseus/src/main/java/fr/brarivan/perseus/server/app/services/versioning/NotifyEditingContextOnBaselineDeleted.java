/*
 * Forwards Spring BaselineDeleted application events to editing contexts as BaselineDeletedInput
 * mutations. It follows the same path as the baseline-created listener. The versioning input found
 * in the event source is unwrapped to the application request that caused it. That request names
 * the branch, the requesting editing context and the project. The deleted baseline's id comes
 * straight from the event, so no conversion service is needed.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import fr.brarivan.perseus.server.versioning.api.DeleteBaselineInput;
import fr.brarivan.perseus.server.versioning.events.BaselineDeleted;

import java.util.Objects;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class NotifyEditingContextOnBaselineDeleted implements ApplicationListener<BaselineDeleted> {

	private static final Logger LOG = LoggerFactory.getLogger(NotifyEditingContextOnBaselineDeleted.class);

	private final IEditingContextDispatcher editingContextDispatcher;

	private final IProjectEditingContextService projectEditingContextService;

	public NotifyEditingContextOnBaselineDeleted(IEditingContextDispatcher editingContextDispatcher,
			IProjectEditingContextService projectEditingContextService) {
		this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
	}

	@Override
	public void onApplicationEvent(BaselineDeleted event) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Received BaselineDeleted %s", event));
		}
		// Assumes the source is the versioning DeleteBaselineInput caused by its application-level
		// namesake; otherwise a ClassCastException stops the listener.
		DeleteBaselineInput versioningInput = (DeleteBaselineInput) event.getSource();
		fr.brarivan.perseus.server.services.api.dto.versioning.DeleteBaselineInput appInput = (fr.brarivan.perseus.server.services.api.dto.versioning.DeleteBaselineInput) versioningInput
				.causedBy();
		BaselineDeletedInput baselineDeletedInput = new BaselineDeletedInput(versioningInput.id(),
				appInput.branchId(), event.getBaselineId());
		// The requesting context is notified first and unconditionally.
		editingContextDispatcher.dispatchMutation(appInput.editingContextId(), baselineDeletedInput);
		// The project's editing context gets a second dispatch only when one exists and differs
		// from the requester.
		projectEditingContextService.getEditingContextId(appInput.projectId())
				.filter(editingContextId -> !editingContextId.equals(appInput.editingContextId()))
				.ifPresent(editingContextId -> editingContextDispatcher.dispatchMutation(editingContextId,
						baselineDeletedInput));
	}

}
