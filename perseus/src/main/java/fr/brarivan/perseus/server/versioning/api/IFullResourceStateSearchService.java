/*
 * Looks up full resource states in two ways: by commit and URI, or by what a commit modified. It
 * also finds the latest non-deleted states of a branch for given URIs.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IFullResourceState;

import java.util.List;

public interface IFullResourceStateSearchService {
    /**
     * Selects how the single uris string in the first lookup is matched: EQUAL_TO for an exact
     * match, LIKE for a pattern that uses escapeCharacter.
     */
    enum UriIs {
        EQUAL_TO, LIKE
    }

    List<? extends IFullResourceState> findActiveStatesByCommitAndUri(CommitID commitId, UriIs uriIs, String uris, char escapeCharacter);

    List<? extends IFullResourceState> findActiveStatesByCommitAndUri(CommitID commitId, List<String> uris);

    List<? extends IFullResourceState> findLatestNonDeletedStates(IBranch branch, List<String> uris);

    List<? extends IFullResourceState> findModifiedStatesByCommitId(CommitID commitId);
}
