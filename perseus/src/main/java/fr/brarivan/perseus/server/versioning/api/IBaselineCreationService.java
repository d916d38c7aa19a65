/*
 * Creates a baseline in the given history from a CreateBaselineInput and returns the outcome
 * wrapped in an IResult.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IHistory;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IBaselineCreationService {

    IResult<? extends IBaseline> createBaseline(IHistory history, CreateBaselineInput input);

}
