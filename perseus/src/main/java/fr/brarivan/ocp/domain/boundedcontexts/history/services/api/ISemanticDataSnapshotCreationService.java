/*
 * Declares creation of a snapshot of SemanticData at a given instant, reporting the created
 * SemanticDataSnapshot or a failure through IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.eclipse.sirius.web.domain.services.IResult;

public interface ISemanticDataSnapshotCreationService {

	IResult<SemanticDataSnapshot> createSemanticDataSnapshot(ICause cause, Instant timestamp,
			SemanticData semanticData);

}
