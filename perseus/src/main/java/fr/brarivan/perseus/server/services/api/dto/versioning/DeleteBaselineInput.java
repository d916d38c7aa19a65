package fr.brarivan.perseus.server.services.api.dto.versioning;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The delete baseline input.
 * 
 * @param projectId  the project id
 * @param baselineId the baseline id to delete
 * 
 *
 */
public record DeleteBaselineInput(UUID id, String editingContextId, String projectId, long modelId, UUID branchId, UUID baselineId)
		implements IInput {
	/**
	 * Constructor with non null checks on parameters.
	 * 
	 * @param id               the UUID of DeleteBaselineInput
	 * @param editingContextId the id of the editing context
	 * @param projectId        the id of the project
	 * @param modelId          the id of the model
	 * @param baselineId       the id of the baseline to delete
	 */
	public DeleteBaselineInput(UUID id, String editingContextId, String projectId, long modelId, UUID branchId, UUID baselineId) {
		// As with CreateBaselineInput, every reference component is required and modelId is taken
		// as is.
		this.id = Objects.requireNonNull(id);
		this.editingContextId = Objects.requireNonNull(editingContextId);
		this.projectId = Objects.requireNonNull(projectId);
		this.modelId = modelId;
		this.branchId = Objects.requireNonNull(branchId);
		// baselineId identifies the baseline to delete and must not be null.
		this.baselineId = Objects.requireNonNull(baselineId);
	}
}
