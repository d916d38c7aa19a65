/*
 * Deletes the baseline named by the input from the given history and returns an IResult of a UUID.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.UUID;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IBaselineDeletionService {

    IResult<UUID> deleteBaseline(IHistory history, DeleteBaselineInput input);

}
