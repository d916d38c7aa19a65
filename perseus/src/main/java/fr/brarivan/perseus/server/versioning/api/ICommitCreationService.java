/*
 * Records a commit in the given history from a CommitInput and returns the outcome wrapped in an
 * IResult.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;

import org.eclipse.sirius.web.domain.services.IResult;

public interface ICommitCreationService {

    IResult<? extends ICommit> commit(IHistory history, CommitInput input);

}
