/*
 * Forwards Spring BaselineCreated application events to editing contexts as BaselineCreatedInput
 * mutations. The event source is a versioning-layer input. Its cause is the application-level
 * request, which supplies the branch, the requesting editing context and the project. The tag
 * carried by the event is converted to a DTO for the payload. The requesting editing context is
 * always notified, and the project's editing context is notified as well when it is a different
 * one.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import fr.brarivan.perseus.server.util.ModelEntityToDTO;
import fr.brarivan.perseus.server.versioning.api.CreateBaselineInput;
import fr.brarivan.perseus.server.versioning.events.BaselineCreated;

import java.util.Objects;

import org.eclipse.sirius.components.graphql.api.IEditingContextDispatcher;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class NotifyEditingContextOnBaselineCreated implements ApplicationListener<BaselineCreated> {

	private static final Logger LOG = LoggerFactory.getLogger(NotifyEditingContextOnBaselineCreated.class);

	private final IEditingContextDispatcher editingContextDispatcher;

	private final IProjectEditingContextService projectEditingContextService;

	private final ModelEntityToDTO modelEntityToDTO;

	public NotifyEditingContextOnBaselineCreated(IEditingContextDispatcher editingContextDispatcher,
			IProjectEditingContextService projectEditingContextService, ModelEntityToDTO modelEntityToDTO) {
		this.editingContextDispatcher = Objects.requireNonNull(editingContextDispatcher);
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.modelEntityToDTO = Objects.requireNonNull(modelEntityToDTO);
	}

	@Override
	public void onApplicationEvent(BaselineCreated event) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Received BaselineCreated %s", event));
		}
		// Both casts assume the event was published with a versioning CreateBaselineInput whose
		// cause is the application DTO of the same simple name; any other source or cause ends in
		// ClassCastException.
		CreateBaselineInput versioningInput = (CreateBaselineInput) event.getSource();
		fr.brarivan.perseus.server.services.api.dto.versioning.CreateBaselineInput appInput = (fr.brarivan.perseus.server.services.api.dto.versioning.CreateBaselineInput) versioningInput
				.causedBy();
		// The versioning input's id becomes the dispatched input's id, so both carry one
		// identifier.
		BaselineCreatedInput baselineCreatedInput = new BaselineCreatedInput(versioningInput.id(),
				appInput.branchId(), modelEntityToDTO.convert(event.getTag()));
		editingContextDispatcher.dispatchMutation(appInput.editingContextId(), baselineCreatedInput);
		// If the project has no editing context, the Optional is empty and only the dispatch above
		// happens; if it equals the requesting context, the filter drops it so that context is not
		// notified twice.
		projectEditingContextService.getEditingContextId(appInput.projectId())
				.filter(editingContextId -> !editingContextId.equals(appInput.editingContextId()))
				.ifPresent(editingContextId -> editingContextDispatcher.dispatchMutation(editingContextId,
						baselineCreatedInput));
	}

}
