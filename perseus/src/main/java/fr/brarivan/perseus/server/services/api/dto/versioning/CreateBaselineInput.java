package fr.brarivan.perseus.server.services.api.dto.versioning;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * The create baseline input.
 * 
 * @param id               the UUID of CreateBaselineInput
 * @param editingContextId the id of the editing context
 * @param projectId        the id of the project
 * @param modelId          the id of the model
 * @param branchId         the id of the branch of the commit to create the baseline from
 * @param version          the version of the commit to create the baseline from
 * @param title            the title of the baseline
 * 
 */
public record CreateBaselineInput(UUID id, String editingContextId, String projectId, long modelId, UUID branchId,
		int version, String title) implements IInput {
	/**
	 * Constructor with non null checks on parameters.
	 * 
	 * @param id               the UUID of CreateBaselineInput
	 * @param editingContextId the id of the editing context
	 * @param projectId        the id of the project
	 * @param modelId          the id of the model
	 * @param branchId         the id of the branch of the commit to create the
	 *                         baseline from
	 * @param version          the version of the commit to create the baseline
	 *                         from
	 * @param title            the title of the baseline
	 */
	public CreateBaselineInput(UUID id, String editingContextId, String projectId, long modelId, UUID branchId,
			int version, String title) {
		// Every reference component is checked. modelId and version are primitives, so they are
		// never null and are not range-checked.
		this.id = Objects.requireNonNull(id);
		this.editingContextId = Objects.requireNonNull(editingContextId);
		this.projectId = Objects.requireNonNull(projectId);
		// modelId is copied without any check that it is positive.
		this.modelId = modelId;
		this.branchId = Objects.requireNonNull(branchId);
		// The version selects a commit on branchId together with that branch; it is stored without
		// validation.
		this.version = version;
		this.title = Objects.requireNonNull(title);
	}
}
