package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import java.time.Instant;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Handles restore on {@link SemanticDataSnapshot}.
 *
 */
public interface ISemanticDataRestoreApplicationService {
	/**
	 * Restores the semantic data held in the editing context to the given snapshot.
	 */
	IResult<Void> restore(IEditingContext editingContext, SemanticDataSnapshot semanticDataSnapshot);

	/**
	 * Retrieves the most accurate Project Semantic Data snapshot available at the specified instant and restores
	 * the current Project Semantic Data to it.
	 *
	 * @param editingContext the editing context
	 * @param instant the target instant
	 * @return a {@link IResult}
	 */
	IResult<Void> restoreAt(IEditingContext editingContext, Instant instant);
}
