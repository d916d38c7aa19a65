/*
 * Creates a branch in the given history from a CreateBranchInput and returns the outcome wrapped
 * in an IResult.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IHistory;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IBranchCreationService {

    IResult<? extends IBranch> createBranch(IHistory history, CreateBranchInput input);

}
