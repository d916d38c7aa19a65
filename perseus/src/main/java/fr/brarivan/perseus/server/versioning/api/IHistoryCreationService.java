/*
 * Creates a history for a project id and returns the outcome wrapped in an IResult.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IHistory;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IHistoryCreationService {

    IResult<? extends IHistory> createHistory(String projectId);

}
