package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;

import java.util.List;
import java.util.Optional;

public interface ICommitSearchService {

    Optional<ICommit> findCommit(String projectId, CommitID commitId);

    Optional<ICommit> findCommit(IHistory history, CommitID commitId);

    /**
     * An empty limit leaves the count unbounded, and offset skips that many commits.
     */
    List<ICommit> getCommits(IHistory history, Optional<Integer> limit, int offset);

    /**
     * The search is relative to anchorCommitId, with maxResult and offset applied as in the other
     * overload.
     */
    List<ICommit> getCommits(IHistory history, String anchorCommitId, Optional<Integer> maxResult, int offset);
    /**
     * Commits of the branch that changed a resource of the model, newest first; maxVersion is exclusive.
     */
    List<ICommit> getCommits(IBranch branch, long modelId, Optional<Integer> maxVersion, int limit);

    /**
     * Commits of the branch that changed a resource of the model object, newest first; maxVersion is exclusive.
     */
    List<ICommit> getCommits(IBranch branch, long modelId, String objectId, Optional<Integer> maxVersion, int limit);

}
